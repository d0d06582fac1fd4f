/*
 * Holds the success flag and error message shared by the trigger responses that extend it.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TriggerBaseResponse {
    private String errorMessage;
    private Boolean success;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Annotated so Jackson writes the Boolean under success, since by default it ignores
     * is-getters not returning boolean.
     */
    @JsonProperty("success")
    public Boolean isSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
