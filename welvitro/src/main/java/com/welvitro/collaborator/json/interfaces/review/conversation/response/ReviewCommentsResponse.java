/*
 * Wraps a list of CommentInfo records, each carrying its own review and conversation ids; the list
 * is stored and returned as the same object.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.CommentInfo;
import java.util.List;

public class ReviewCommentsResponse {
    private List<CommentInfo> comments;

    public List<CommentInfo> getComments() {
        return comments;
    }

    public void setComments(List<CommentInfo> comments) {
        this.comments = comments;
    }
}
