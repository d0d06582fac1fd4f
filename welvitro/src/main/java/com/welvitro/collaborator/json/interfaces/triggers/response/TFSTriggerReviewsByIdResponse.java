/*
 * Adds a completed flag to the success flag and error message inherited from TriggerBaseResponse.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public class TFSTriggerReviewsByIdResponse extends TriggerBaseResponse {
    private Boolean completed;

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }
}
