/*
 * Names one template by both id and name under a guid. Both fields are nullable, and this class
 * does not check that they agree.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public class TemplateAddRequest implements HasGuid {
    private Integer templateId;
    private String templateName;
    private String guid;

    public Integer getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getGuid() {
        return guid;
    }
}
