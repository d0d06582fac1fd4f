/*
 * Selects comments by review id, type string and user string, all nullable and unvalidated here.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public class ReviewCommentsRequest {
    private Integer reviewId;
    private String type;
    private String user;

    public Integer getReviewId() {
        return reviewId;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }
}
