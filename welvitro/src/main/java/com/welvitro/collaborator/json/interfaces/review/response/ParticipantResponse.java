/*
 * Mutable response combining a GroupListResponse with a list of UserInfo entries. Both start null
 * and are set independently, so a reader must handle either one being absent.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.group.response.GroupListResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import java.util.List;

public class ParticipantResponse {
    private GroupListResponse groupListResponse;
    private List<UserInfo> userInfos;

    public GroupListResponse getGroupListResponse() {
        return groupListResponse;
    }

    public void setGroupListResponse(GroupListResponse groupListResponse) {
        this.groupListResponse = groupListResponse;
    }

    public List<UserInfo> getUserInfos() {
        return userInfos;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through here.
     */
    public void setUserInfos(List<UserInfo> userInfos) {
        this.userInfos = userInfos;
    }
}
