/*
 * BaseReview fields plus the creator string for the new review.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class CreateReviewRequest extends BaseReview {
    private String creator;

    public String getCreator() {
        return creator;
    }
}
