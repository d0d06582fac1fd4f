/*
 * Wraps a list of ReviewTemplate objects in one field; the list is stored and returned by
 * reference and stays null until it is set.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.List;

public class ReviewTemplateResponse {
    private List<ReviewTemplate> reviewTemplates;

    public List<ReviewTemplate> getReviewTemplates() {
        return reviewTemplates;
    }

    public void setReviewTemplates(List<ReviewTemplate> reviewTemplates) {
        this.reviewTemplates = reviewTemplates;
    }
}
