/*
 * Pairs the current template id, name and role with new values for template id, template name,
 * count and role, all under one guid. It follows the same old-plus-new layout as the author and
 * file pattern subscription edits.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

public class TemplateSubscriptionEditRequest implements HasGuid {
    /**
     * There is a newCount but no field for the current count.
     */
    private Integer newCount;
    private Role newRole;
    private Integer newTemplateId;
    private String newTemplateName;
    private Role role;
    private Integer templateId;
    private String templateName;
    private String guid;

    public Integer getNewCount() {
        return newCount;
    }

    public Role getNewRole() {
        return newRole;
    }

    public Integer getNewTemplateId() {
        return newTemplateId;
    }

    public String getNewTemplateName() {
        return newTemplateName;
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
