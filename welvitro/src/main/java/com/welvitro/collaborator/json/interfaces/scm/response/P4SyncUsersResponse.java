/*
 * Reports an outcome as a Boolean success flag and a String errorMessage; the two are set
 * independently, and nothing here ties one to the other.
 */
package com.welvitro.collaborator.json.interfaces.scm.response;

public class P4SyncUsersResponse {
    private String errorMessage;
    private Boolean success;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
