/*
 * Carries a new role template's name and its author, moderator, observer and reviewer
 * configurations. Each configuration is an AdminRoleConfigurationBase without an id, unlike
 * AdminRoleTemplate, which uses the subclass that has one. The class offers getters only, so its
 * values cannot be changed through it.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.request;

import com.welvitro.collaborator.json.interfaces.roletemplate.AdminRoleConfigurationBase;

public class CreateAdminRoleTemplateRequest {
    private AdminRoleConfigurationBase authorRole;
    private AdminRoleConfigurationBase moderatorRole;
    private String name;
    private AdminRoleConfigurationBase observerRole;
    private AdminRoleConfigurationBase reviewerRole;

    public AdminRoleConfigurationBase getAuthorRole() {
        return authorRole;
    }

    public AdminRoleConfigurationBase getModeratorRole() {
        return moderatorRole;
    }

    public String getName() {
        return name;
    }

    public AdminRoleConfigurationBase getObserverRole() {
        return observerRole;
    }

    public AdminRoleConfigurationBase getReviewerRole() {
        return reviewerRole;
    }
}
