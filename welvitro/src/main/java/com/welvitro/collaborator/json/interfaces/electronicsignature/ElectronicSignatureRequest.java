/*
 * Carries a login, a password and a review id for an electronic signature. It has getters only, so
 * the values arrive through deserialization and any that are absent stay null.
 */
package com.welvitro.collaborator.json.interfaces.electronicsignature;

public class ElectronicSignatureRequest {
    private String login;
    private String password;
    private Integer reviewId;

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
