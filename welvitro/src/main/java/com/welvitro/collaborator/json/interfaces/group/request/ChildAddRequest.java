/*
 * Carries two guids, the HasGuid guid and a separate childGuid; either is null if omitted.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public class ChildAddRequest implements HasGuid {
    private String childGuid;
    private String guid;

    public String getChildGuid() {
        return childGuid;
    }

    public String getGuid() {
        return guid;
    }
}
