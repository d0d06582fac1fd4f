/*
 * Read-only request carrying only the id of the review to look up.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ReviewFindByIdRequest {
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }
}
