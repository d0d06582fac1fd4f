/*
 * Carries the numeric user id for UserService.findUserLoginByUserId.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class UserIdRequest {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
