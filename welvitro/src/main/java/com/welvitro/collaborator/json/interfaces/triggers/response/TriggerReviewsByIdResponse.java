/*
 * Extends the base trigger result with a list of reviews, each an id and completion flag, and a
 * list of file versions; both getters return the stored lists themselves.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

import java.util.List;

public class TriggerReviewsByIdResponse extends TriggerBaseResponse {
    private List<ReviewResponse> reviewList;
    private List<VersionResponse> versionList;

    public List<ReviewResponse> getReviewList() {
        return reviewList;
    }

    public void setReviewList(List<ReviewResponse> reviewList) {
        this.reviewList = reviewList;
    }

    public List<VersionResponse> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<VersionResponse> versionList) {
        this.versionList = versionList;
    }
}
