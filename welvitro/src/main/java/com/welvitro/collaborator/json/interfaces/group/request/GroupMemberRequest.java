/*
 * Carries two guids, the HasGuid guid and memberGuid; either is null when omitted.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public class GroupMemberRequest implements HasGuid {
    private String memberGuid;
    private String guid;

    public String getMemberGuid() {
        return memberGuid;
    }

    public String getGuid() {
        return guid;
    }
}
