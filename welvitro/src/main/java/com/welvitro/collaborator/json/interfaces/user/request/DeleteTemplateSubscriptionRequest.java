/*
 * Names a login and a template by id and name to remove a subscription; unlike the create request
 * it carries no Role.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class DeleteTemplateSubscriptionRequest {
    private String login;
    private Integer templateId;
    private String templateName;

    public String getLogin() {
        return login;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }
}
