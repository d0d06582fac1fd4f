/*
 * Root of the location chain: every location and located request inherits this review id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public class ReviewLocation {
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }
}
