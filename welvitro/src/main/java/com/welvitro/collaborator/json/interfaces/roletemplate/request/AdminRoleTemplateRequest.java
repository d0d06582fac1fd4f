/*
 * Identifies a role template by id and name through getters only; the class has no setter or
 * constructor.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.request;

public class AdminRoleTemplateRequest {
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
