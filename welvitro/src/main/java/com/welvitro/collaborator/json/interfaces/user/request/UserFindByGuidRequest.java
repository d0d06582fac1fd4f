/*
 * Carries the guid that UserService.findUserByGuid looks a user up by.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class UserFindByGuidRequest {
    private String userGuid;

    public String getUserGuid() {
        return userGuid;
    }
}
