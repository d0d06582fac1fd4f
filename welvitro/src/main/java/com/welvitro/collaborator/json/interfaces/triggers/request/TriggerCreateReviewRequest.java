/*
 * Carries an author, a changelist display message, a review id and message, and an addOnMatch
 * switch, all read-only through getters.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TriggerCreateReviewRequest {
    private String author;
    private String changelistDisplayMessage;
    private Integer reviewId;
    private String reviewMessage;
    private Boolean addOnMatch;

    public String getAuthor() {
        return author;
    }

    public String getChangelistDisplayMessage() {
        return changelistDisplayMessage;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public String getReviewMessage() {
        return reviewMessage;
    }

    /**
     * Annotated because Jackson skips an is-getter that returns Boolean rather than boolean.
     */
    @JsonProperty("addOnMatch")
    public Boolean isAddOnMatch() {
        return addOnMatch;
    }
}
