/*
 * Wraps a list of GroupDescription entries. The list is held by reference, so a null or empty list
 * passes through unchanged.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import java.util.List;

public class GroupListResponse {
    private List<GroupDescription> groupList;

    public List<GroupDescription> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<GroupDescription> groupList) {
        this.groupList = groupList;
    }
}
