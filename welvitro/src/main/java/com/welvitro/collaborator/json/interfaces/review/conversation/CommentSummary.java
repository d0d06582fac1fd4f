/*
 * Summarises one comment inside a conversation: its id, creation date text, creator as a
 * Contributor plus a separate creator id, read marker, publish state, text, type and a text field
 * about redaction. Plain getters and setters read and replace the nullable fields with no
 * validation, so creator and creatorId are never checked against each other.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import com.welvitro.collaborator.json.interfaces.review.Contributor;

public class CommentSummary {
    private Integer commentId;
    private String creationDate;
    private Contributor creator;
    private Integer creatorId;
    /**
     * Boxed flag, so null means unset and unboxing it directly throws.
     */
    private Boolean markedRead;
    private String publishState;
    private String text;
    private String type;
    /**
     * Plain string that stays null unless set; nothing here derives it from the other fields.
     */
    private String whyNotAllowedToRedact;

    public Integer getCommentId() {
        return commentId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public Contributor getCreator() {
        return creator;
    }

    public void setCreator(Contributor creator) {
        this.creator = creator;
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public Boolean getMarkedRead() {
        return markedRead;
    }

    public void setMarkedRead(Boolean markedRead) {
        this.markedRead = markedRead;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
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

    public String getWhyNotAllowedToRedact() {
        return whyNotAllowedToRedact;
    }

    public void setWhyNotAllowedToRedact(String whyNotAllowedToRedact) {
        this.whyNotAllowedToRedact = whyNotAllowedToRedact;
    }
}
