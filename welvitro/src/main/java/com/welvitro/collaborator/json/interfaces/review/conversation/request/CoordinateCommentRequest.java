/*
 * Adds comment text to CoordinateLocation, carrying review id, path, version id, page, x and y.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.CoordinateLocation;

public class CoordinateCommentRequest extends CoordinateLocation {
    private String comment;

    public String getComment() {
        return comment;
    }
}
