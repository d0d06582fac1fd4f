/*
 * Carries a login; UserService uses it for lookup, permissions and defects.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class UserFindByLoginRequest {
    private String login;

    public String getLogin() {
        return login;
    }
}
