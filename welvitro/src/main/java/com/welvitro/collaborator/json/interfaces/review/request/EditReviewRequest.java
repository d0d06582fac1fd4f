/*
 * BaseReview fields plus the id of the review they apply to.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class EditReviewRequest extends BaseReview {
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }
}
