/*
 * Adds comment text to LabelLocation, carrying review id, path, version id and label.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.LabelLocation;

public class LabelCommentRequest extends LabelLocation {
    private String comment;

    public String getComment() {
        return comment;
    }
}
