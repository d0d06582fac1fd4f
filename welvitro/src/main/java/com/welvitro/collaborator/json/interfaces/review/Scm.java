/*
 * Pairs a display name with a token string; both are nullable and returned exactly as stored, with
 * no checks or conversion.
 */
package com.welvitro.collaborator.json.interfaces.review;

public class Scm {
    private String displayName;
    private String token;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
