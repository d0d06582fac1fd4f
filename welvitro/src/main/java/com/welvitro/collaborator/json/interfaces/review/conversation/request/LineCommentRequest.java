/*
 * Adds comment text to LineLocation, carrying review id, path, version id and line number.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.LineLocation;

public class LineCommentRequest extends LineLocation {
    private String comment;

    public String getComment() {
        return comment;
    }
}
