/*
 * Holds a single nullable review id that callers read and replace through its getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.review;

public class HasReviewId {
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }
}
