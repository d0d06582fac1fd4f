/*
 * An immutable pair of login and e-mail; createSamlLogoutRequest names the user by the e-mail and
 * falls back to the login when the e-mail is null.
 */
package com.welvitro.ccollab.sso.saml.dto;

/**
 * The user a sign-on system knows: the login and the e-mail address (the name id the identity
 * provider gave at login).
 */
public class UserDto {

    private final String login;
    private final String email;

    public UserDto(String login, String email) {
        this.login = login;
        this.email = email;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }
}
