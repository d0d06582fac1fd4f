/*
 * Carries login, source and ticket Strings, which it exposes through getters only and does not
 * check.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public class AuthenticationRequest {
    private String login;
    private String source;
    private String ticket;

    public String getLogin() {
        return login;
    }

    public String getSource() {
        return source;
    }

    public String getTicket() {
        return ticket;
    }
}
