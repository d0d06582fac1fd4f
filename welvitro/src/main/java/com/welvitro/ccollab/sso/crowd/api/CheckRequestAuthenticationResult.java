/*
 * Immutable outcome of CrowdServiceImpl.checkRequestAuthentication: true with a null message when
 * the provider vouched, otherwise false with a readable reason.
 */
package com.welvitro.ccollab.sso.crowd.api;

/**
 * Whether the OpenID provider vouched for a positive assertion, and why not if it didn't.
 */
public class CheckRequestAuthenticationResult {

    private final boolean valid;
    private final String message;

    public CheckRequestAuthenticationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    /** Why the assertion is not valid, null when it is. */
    public String getMessage() {
        return message;
    }
}
