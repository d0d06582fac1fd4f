/*
 * Read-only request giving a review id and a free-text reason.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class RejectReviewRequest {
    private String reason;
    private Integer reviewId;

    public String getReason() {
        return reason;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
