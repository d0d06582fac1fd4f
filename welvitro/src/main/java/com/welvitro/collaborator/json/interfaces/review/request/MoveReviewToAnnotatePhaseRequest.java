/*
 * Read-only request carrying only the id of the review to move.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class MoveReviewToAnnotatePhaseRequest {
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }
}
