/*
 * Subscribes a login, in a given Role, to files matching a pattern string; values are read-only
 * through getters.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class CreateFileSubscriptionRequest {
    private String filePattern;
    private String login;
    private Role role;

    public String getFilePattern() {
        return filePattern;
    }

    public String getLogin() {
        return login;
    }

    public Role getRole() {
        return role;
    }
}
