/*
 * Identifies a target conversation by id; with no setter or constructor, the field is only filled
 * reflectively.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public class ConversationLocation {
    private Integer conversationId;

    public Integer getConversationId() {
        return conversationId;
    }
}
