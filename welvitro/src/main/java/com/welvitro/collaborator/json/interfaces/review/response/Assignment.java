/*
 * Mutable pairing of a role with a user and a pool GUID, carried by AssignmentsRequest and
 * AssignReviewPoolRequest. Nothing here requires exactly one of user and poolGuid to be set.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

public class Assignment {
    private String poolGuid;
    private Role role;
    private String user;

    public String getPoolGuid() {
        return poolGuid;
    }

    public void setPoolGuid(String poolGuid) {
        this.poolGuid = poolGuid;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
