/*
 * Carries only a guid and names no template, unlike the single-template add request.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public class TemplateAddAllRequest implements HasGuid {
    private String guid;

    public String getGuid() {
        return guid;
    }
}
