/*
 * Creates a template subscription under a guid: the template by id and name, plus a count and a
 * Role. All fields are read-only and nullable, and count is an Integer, so unboxing a missing one
 * throws.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class TemplateSubscriptionCreateRequest implements HasGuid {
    private Integer count;
    private Role role;
    private Integer templateId;
    private String templateName;
    private String guid;

    public Integer getCount() {
        return count;
    }

    public Role getRole() {
        return role;
    }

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
