/*
 * Holds a role template as a mutable bean: an Integer id, a name and four role configurations, one
 * each for author, moderator, observer and reviewer, all of the AdminRoleConfigurationWithId type
 * that carries an id. EditAdminRoleTemplateRequest extends this class without adding anything, so
 * an edit uses exactly this shape. Each role field is independent and may be null. Getters return
 * the stored objects, so changes made through them alter this template.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

import com.welvitro.collaborator.json.interfaces.roletemplate.AdminRoleConfigurationWithId;

public class AdminRoleTemplate {
    private AdminRoleConfigurationWithId authorRole;
    private AdminRoleConfigurationWithId moderatorRole;
    private AdminRoleConfigurationWithId observerRole;
    private AdminRoleConfigurationWithId reviewerRole;
    private Integer id;
    private String name;

    public AdminRoleConfigurationWithId getAuthorRole() {
        return authorRole;
    }

    public void setAuthorRole(AdminRoleConfigurationWithId authorRole) {
        this.authorRole = authorRole;
    }

    public AdminRoleConfigurationWithId getModeratorRole() {
        return moderatorRole;
    }

    public void setModeratorRole(AdminRoleConfigurationWithId moderatorRole) {
        this.moderatorRole = moderatorRole;
    }

    public AdminRoleConfigurationWithId getObserverRole() {
        return observerRole;
    }

    public void setObserverRole(AdminRoleConfigurationWithId observerRole) {
        this.observerRole = observerRole;
    }

    public AdminRoleConfigurationWithId getReviewerRole() {
        return reviewerRole;
    }

    public void setReviewerRole(AdminRoleConfigurationWithId reviewerRole) {
        this.reviewerRole = reviewerRole;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
