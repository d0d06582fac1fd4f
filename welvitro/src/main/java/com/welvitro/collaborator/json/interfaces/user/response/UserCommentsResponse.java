/*
 * Result of UserService.getComments, splitting comments into two CommentInfo lists: those the user
 * created and those the user received.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.CommentInfo;
import java.util.List;

public class UserCommentsResponse {
    /**
     * The two lists are set independently, and nothing here gives either one a default, so an
     * unset list reads as null.
     */
    private List<CommentInfo> createdComments;
    private List<CommentInfo> receivedComments;

    public List<CommentInfo> getCreatedComments() {
        return createdComments;
    }

    public void setCreatedComments(List<CommentInfo> createdComments) {
        this.createdComments = createdComments;
    }

    public List<CommentInfo> getReceivedComments() {
        return receivedComments;
    }

    public void setReceivedComments(List<CommentInfo> receivedComments) {
        this.receivedComments = receivedComments;
    }
}
