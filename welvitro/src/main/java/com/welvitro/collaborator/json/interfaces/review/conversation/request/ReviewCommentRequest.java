/*
 * Adds comment text to ReviewLocation, so it targets a whole review by id with no path or version.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewLocation;

public class ReviewCommentRequest extends ReviewLocation {
    private String comment;

    public String getComment() {
        return comment;
    }
}
