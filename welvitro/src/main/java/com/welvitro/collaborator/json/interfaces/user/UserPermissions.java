/*
 * Lists, for the user given by login, which admin actions are allowed: creating child groups and
 * remote systems, and editing automatic links, checklists, custom fields, roles and templates.
 * Each flag is a separate boxed Boolean with its own getter and setter, and nothing derives one
 * from another.
 */
package com.welvitro.collaborator.json.interfaces.user;

public class UserPermissions {
    /**
     * A null flag is neither granted nor denied here; unboxing it to boolean throws
     * NullPointerException, so readers must handle null.
     */
    private Boolean createChildGroups;
    private Boolean createRemoteSystems;
    private Boolean editAutomaticLinks;
    private Boolean editChecklists;
    private Boolean editCustomFields;
    private Boolean editRoles;
    private Boolean editTemplates;
    /**
     * Ties the flags to one account; it is stored as given with no check.
     */
    private String login;

    public Boolean getCreateChildGroups() {
        return createChildGroups;
    }

    public void setCreateChildGroups(Boolean createChildGroups) {
        this.createChildGroups = createChildGroups;
    }

    public Boolean getCreateRemoteSystems() {
        return createRemoteSystems;
    }

    public void setCreateRemoteSystems(Boolean createRemoteSystems) {
        this.createRemoteSystems = createRemoteSystems;
    }

    public Boolean getEditAutomaticLinks() {
        return editAutomaticLinks;
    }

    public void setEditAutomaticLinks(Boolean editAutomaticLinks) {
        this.editAutomaticLinks = editAutomaticLinks;
    }

    public Boolean getEditChecklists() {
        return editChecklists;
    }

    public void setEditChecklists(Boolean editChecklists) {
        this.editChecklists = editChecklists;
    }

    public Boolean getEditCustomFields() {
        return editCustomFields;
    }

    public void setEditCustomFields(Boolean editCustomFields) {
        this.editCustomFields = editCustomFields;
    }

    public Boolean getEditRoles() {
        return editRoles;
    }

    public void setEditRoles(Boolean editRoles) {
        this.editRoles = editRoles;
    }

    public Boolean getEditTemplates() {
        return editTemplates;
    }

    public void setEditTemplates(Boolean editTemplates) {
        this.editTemplates = editTemplates;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
