/*
 * Result of UserService.getDefects for a login, in the same shape as UserCommentsResponse:
 * DefectInfo lists for defects created by and received by the user.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.DefectInfo;
import java.util.List;

public class UserDefectsResponse {
    /**
     * Either list may be left null, since nothing here sets a default.
     */
    private List<DefectInfo> createdDefects;
    private List<DefectInfo> receivedDefects;

    public List<DefectInfo> getCreatedDefects() {
        return createdDefects;
    }

    public void setCreatedDefects(List<DefectInfo> createdDefects) {
        this.createdDefects = createdDefects;
    }

    public List<DefectInfo> getReceivedDefects() {
        return receivedDefects;
    }

    public void setReceivedDefects(List<DefectInfo> receivedDefects) {
        this.receivedDefects = receivedDefects;
    }
}
