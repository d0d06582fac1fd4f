/*
 * Subscribes a login in a Role to a template given by both id and name; the class holds both and
 * does not check that they agree.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class CreateTemplateSubscriptionRequest {
    private String login;
    private Role role;
    private Integer templateId;
    private String templateName;

    public String getLogin() {
        return login;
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
