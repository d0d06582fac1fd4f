/*
 * Supplies an error code and message for a simulated error; either may be null.
 */
package com.welvitro.collaborator.json.interfaces.examples.request;

public class SimulateErrorRequest {
    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
