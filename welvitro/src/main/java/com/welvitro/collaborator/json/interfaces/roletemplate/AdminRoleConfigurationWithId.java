/*
 * Adds an Integer id to the base role settings; an id that was never set reads as null.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate;

public class AdminRoleConfigurationWithId extends AdminRoleConfigurationBase {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
