/*
 * Mutable response with four UserInfo lists, one per role: authors, moderators, obervers and
 * reviewers.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import java.util.List;

public class RecentParticipantsResponse {
    private List<UserInfo> authors;
    private List<UserInfo> moderators;
    /**
     * Spelled obervers, so the getter, the setter and any property name derived from them use that
     * spelling; renaming the getter changes the JSON key.
     */
    private List<UserInfo> obervers;
    private List<UserInfo> reviewers;

    public List<UserInfo> getAuthors() {
        return authors;
    }

    public void setAuthors(List<UserInfo> authors) {
        this.authors = authors;
    }

    public List<UserInfo> getModerators() {
        return moderators;
    }

    public void setModerators(List<UserInfo> moderators) {
        this.moderators = moderators;
    }

    public List<UserInfo> getObervers() {
        return obervers;
    }

    public void setObervers(List<UserInfo> obervers) {
        this.obervers = obervers;
    }

    public List<UserInfo> getReviewers() {
        return reviewers;
    }

    public void setReviewers(List<UserInfo> reviewers) {
        this.reviewers = reviewers;
    }
}
