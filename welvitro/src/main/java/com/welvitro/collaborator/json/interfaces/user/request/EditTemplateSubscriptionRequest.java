/*
 * Input for UserService.editTemplateSubscription, naming a user by login, a role, and a template
 * both before and after the change.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class EditTemplateSubscriptionRequest {
    private String login;
    /**
     * Each template is given twice, by id and by name; this class holds both and sets no rule on
     * which one is used or whether they agree.
     */
    private Integer newTemplateId;
    private String newTemplateName;
    private Role role;
    private Integer templateId;
    private String templateName;

    public String getLogin() {
        return login;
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
}
