/*
 * Holds one nullable comment id with a getter and setter and nothing else.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public class HasCommentId {
    private Integer commentId;

    public Integer getCommentId() {
        return commentId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }
}
