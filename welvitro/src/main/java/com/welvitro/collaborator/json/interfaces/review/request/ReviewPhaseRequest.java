/*
 * Read-only request naming a review and an until value of type ReviewActivityType.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ReviewPhaseRequest {
    private Integer reviewId;
    private ReviewActivityType until;

    public Integer getReviewId() {
        return reviewId;
    }

    public ReviewActivityType getUntil() {
        return until;
    }
}
