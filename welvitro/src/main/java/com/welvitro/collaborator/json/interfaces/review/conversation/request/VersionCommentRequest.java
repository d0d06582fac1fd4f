/*
 * Adds comment text to VersionLocation, carrying review id, path and version id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;

public class VersionCommentRequest extends VersionLocation {
    private String comment;

    public String getComment() {
        return comment;
    }
}
