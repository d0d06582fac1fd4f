/*
 * Carries a list of UserInfo entries in p4Users, which can be read only through its single getter.
 */
package com.welvitro.collaborator.json.interfaces.scm.request;

import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import java.util.List;

public class P4SyncUsersRequest {
    private List<UserInfo> p4Users;

    public List<UserInfo> getP4Users() {
        return p4Users;
    }
}
