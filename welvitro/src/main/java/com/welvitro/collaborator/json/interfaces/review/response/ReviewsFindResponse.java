/*
 * Carries the list of ReviewInfo results in one field, stored and returned as the same reference.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public class ReviewsFindResponse {
    private List<ReviewInfo> reviews;

    public List<ReviewInfo> getReviews() {
        return reviews;
    }

    public void setReviews(List<ReviewInfo> reviews) {
        this.reviews = reviews;
    }
}
