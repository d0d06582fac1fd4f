/*
 * Names the comment to redact by id, read only through its getter.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public class RedactCommentRequest {
    private Integer commentId;

    public Integer getCommentId() {
        return commentId;
    }
}
