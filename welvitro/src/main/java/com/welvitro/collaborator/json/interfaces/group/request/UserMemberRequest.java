/*
 * Names a member by login rather than guid, alongside the HasGuid guid; either is null when
 * omitted.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public class UserMemberRequest implements HasGuid {
    private String memberLogin;
    private String guid;

    public String getMemberLogin() {
        return memberLogin;
    }

    public String getGuid() {
        return guid;
    }
}
