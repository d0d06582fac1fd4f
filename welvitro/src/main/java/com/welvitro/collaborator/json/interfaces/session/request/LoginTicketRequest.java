/*
 * Carries a login and a password as Strings, readable through getters only.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public class LoginTicketRequest {
    private String login;
    private String password;

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
