/*
 * Read-only request naming the id of the review to delete.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class DeleteReviewRequest {
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }
}
