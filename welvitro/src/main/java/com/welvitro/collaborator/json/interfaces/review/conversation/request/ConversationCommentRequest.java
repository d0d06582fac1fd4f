/*
 * Adds comment text to ConversationLocation, so the request targets an existing conversation by id
 * alone.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.ConversationLocation;

public class ConversationCommentRequest extends ConversationLocation {
    private String comment;

    public String getComment() {
        return comment;
    }
}
