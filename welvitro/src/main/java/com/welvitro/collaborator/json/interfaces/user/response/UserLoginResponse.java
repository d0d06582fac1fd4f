/*
 * Holds the login that UserService.findUserLoginByUserId finds for a numeric id.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

public class UserLoginResponse {
    private String login;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
