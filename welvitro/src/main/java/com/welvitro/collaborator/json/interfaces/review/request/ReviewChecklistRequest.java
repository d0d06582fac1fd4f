/*
 * Read-only request pairing a checklist id with a review id; both are boxed and null when absent.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ReviewChecklistRequest {
    private Integer checklistId;
    private Integer reviewId;

    public Integer getChecklistId() {
        return checklistId;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
