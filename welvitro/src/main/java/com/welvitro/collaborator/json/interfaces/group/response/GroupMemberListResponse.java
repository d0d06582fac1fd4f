/*
 * Wraps the list of GroupMemberDescription entries. The list is held by reference and may be null
 * or empty, as set.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import java.util.List;

public class GroupMemberListResponse {
    private List<GroupMemberDescription> groupMemberList;

    public List<GroupMemberDescription> getGroupMemberList() {
        return groupMemberList;
    }

    public void setGroupMemberList(List<GroupMemberDescription> groupMemberList) {
        this.groupMemberList = groupMemberList;
    }
}
