/*
 * Reports an outcome as a Boolean that stays null until setSuccess is called.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

public class SuccessResponse {
    private Boolean success;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
