/*
 * Carries one description string; unlike the other trigger responses it does not extend
 * TriggerBaseResponse.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public class TriggerUpdateChangesResponse {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
