/*
 * Wraps a list of AdminRoleTemplate objects in one field; the list is stored and returned by
 * reference and may be null.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

import java.util.List;

public class AdminRoleTemplatesResponse {
    private List<AdminRoleTemplate> roleTemplates;

    public List<AdminRoleTemplate> getRoleTemplates() {
        return roleTemplates;
    }

    public void setRoleTemplates(List<AdminRoleTemplate> roleTemplates) {
        this.roleTemplates = roleTemplates;
    }
}
