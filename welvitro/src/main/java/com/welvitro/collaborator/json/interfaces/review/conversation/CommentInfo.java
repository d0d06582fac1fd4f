/*
 * Describes one comment together with the ids that place it: its own comment id, the conversation
 * and review it belongs to, creator details, location text, outdated flag, text and type. Every
 * value is nullable and stored as given; dates and locations stay plain strings with no parsing.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import java.util.Map;

public class CommentInfo {
    private Integer commentId;
    private Integer conversationId;
    private String creationDate;
    /**
     * Creator details arrive as a free-form string map rather than a typed object, so readers look
     * values up by key and get null for a missing key.
     */
    private Map<String,String> creatorInfo;
    private String location;
    private Boolean outdated;
    private Integer reviewId;
    private String text;
    private String type;

    public Integer getCommentId() {
        return commentId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public Integer getConversationId() {
        return conversationId;
    }

    public void setConversationId(Integer conversationId) {
        this.conversationId = conversationId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public Map<String,String> getCreatorInfo() {
        return creatorInfo;
    }

    public void setCreatorInfo(Map<String,String> creatorInfo) {
        this.creatorInfo = creatorInfo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Boolean getOutdated() {
        return outdated;
    }

    public void setOutdated(Boolean outdated) {
        this.outdated = outdated;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
