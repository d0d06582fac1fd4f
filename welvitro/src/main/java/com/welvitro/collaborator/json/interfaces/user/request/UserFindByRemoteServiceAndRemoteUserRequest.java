/*
 * Input for UserService.findUserByRemoteServiceAndRemoteUser: a remote system, given by numeric id
 * and by token, and a username on that system.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public class UserFindByRemoteServiceAndRemoteUserRequest {
    private Integer remoteSystemId;
    private String remoteSystemToken;
    private String remoteUsername;

    public Integer getRemoteSystemId() {
        return remoteSystemId;
    }

    public String getRemoteSystemToken() {
        return remoteSystemToken;
    }

    public String getRemoteUsername() {
        return remoteUsername;
    }
}
