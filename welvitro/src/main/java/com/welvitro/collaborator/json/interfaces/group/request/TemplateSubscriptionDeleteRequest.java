/*
 * Picks the template subscription to remove by template id, template name and Role under a guid.
 * Like the other subscription delete requests, it carries no count.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class TemplateSubscriptionDeleteRequest implements HasGuid {
    private Role role;
    private Integer templateId;
    private String templateName;
    private String guid;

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
