/*
 * Extends the base trigger result with the id of the review involved and a message for display,
 * each with a getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public class TriggerCreateReviewResponse extends TriggerBaseResponse {
    private String reviewDisplayMessage;
    private Integer reviewId;

    public String getReviewDisplayMessage() {
        return reviewDisplayMessage;
    }

    public void setReviewDisplayMessage(String reviewDisplayMessage) {
        this.reviewDisplayMessage = reviewDisplayMessage;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }
}
