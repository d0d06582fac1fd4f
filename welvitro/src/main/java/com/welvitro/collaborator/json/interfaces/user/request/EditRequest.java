/*
 * Input for UserService.edit: every field inherited from CreateRequest plus newLogin.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class EditRequest extends CreateRequest {
    private String newLogin;

    public String getNewLogin() {
        return newLogin;
    }
}
