/*
 * Wraps the UserInfo list that UserService.getUserList returns; that method takes no request
 * argument.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.List;

public class UserListResponse {
    private List<UserInfo> userList;

    public List<UserInfo> getUserList() {
        return userList;
    }

    public void setUserList(List<UserInfo> userList) {
        this.userList = userList;
    }
}
