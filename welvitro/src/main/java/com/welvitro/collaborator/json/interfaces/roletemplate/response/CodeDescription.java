/*
 * Pairs one Character code with a String description; nothing here checks either value, and both
 * may be null.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate.response;

public class CodeDescription {
    private Character code;
    private String description;

    public Character getCode() {
        return code;
    }

    public void setCode(Character code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
