/*
 * Read-only search by changelist: scmId and scmToken name the change and its system, and
 * scmConnectionParameters has the same shape as in ChangelistDescriptor. A reviewPhase and a
 * reviewIdRegex string sit alongside them.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.materials.ScmToken;
import java.util.List;

public class ReviewsFindByScmChangelistRequest {
    /**
     * This is only a String; nothing in this class compiles it or checks that it is a valid
     * regular expression.
     */
    private String reviewIdRegex;
    private ReviewPhase reviewPhase;
    private List<String> scmConnectionParameters;
    private String scmId;
    private ScmToken scmToken;

    public String getReviewIdRegex() {
        return reviewIdRegex;
    }

    public ReviewPhase getReviewPhase() {
        return reviewPhase;
    }

    public List<String> getScmConnectionParameters() {
        return scmConnectionParameters;
    }

    public String getScmId() {
        return scmId;
    }

    public ScmToken getScmToken() {
        return scmToken;
    }
}
