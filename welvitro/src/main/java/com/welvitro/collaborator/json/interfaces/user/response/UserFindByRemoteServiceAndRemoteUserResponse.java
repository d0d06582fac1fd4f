/*
 * Result of findUserByRemoteServiceAndRemoteUser: UserInfo entries keyed by an Integer, the same
 * type as the request's remoteSystemId.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.Map;

public class UserFindByRemoteServiceAndRemoteUserResponse {
    private Map<Integer,UserInfo> remoteMapUserInfo;

    public Map<Integer,UserInfo> getRemoteMapUserInfo() {
        return remoteMapUserInfo;
    }

    public void setRemoteMapUserInfo(Map<Integer,UserInfo> remoteMapUserInfo) {
        this.remoteMapUserInfo = remoteMapUserInfo;
    }
}
