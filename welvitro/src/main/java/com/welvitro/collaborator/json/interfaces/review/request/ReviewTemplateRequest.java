/*
 * Read-only request pairing a client build number with a review id.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public class ReviewTemplateRequest {
    private Integer clientBuild;
    private Integer reviewId;

    public Integer getClientBuild() {
        return clientBuild;
    }

    public Integer getReviewId() {
        return reviewId;
    }
}
