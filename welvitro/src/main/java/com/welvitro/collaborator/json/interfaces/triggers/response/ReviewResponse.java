/*
 * Pairs a review id with whether that review is completed; TriggerReviewsByIdResponse holds a list
 * of these.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public class ReviewResponse {
    private Boolean completed;
    private Integer reviewId;

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }
}
