/*
 * Holds the editable settings of a group identified by guid: title, description, three
 * notification level strings and the same three flags as the create request. Every field is
 * read-only and nullable, so a value missing from the input arrives as null.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.collaborator.json.interfaces.HasGuid;

public class EditGroupRequest implements HasGuid {
    private String description;
    /**
     * The three notification levels are free strings, and nothing in this class restricts their
     * values.
     */
    private String notificationLevel;
    private String notificationSendToLevel;
    private String notificationWaitLevel;
    private String title;
    private Boolean allowAssociateWithReviews;
    private Boolean enabled;
    private Boolean reviewPool;
    private String guid;

    public String getDescription() {
        return description;
    }

    public String getNotificationLevel() {
        return notificationLevel;
    }

    public String getNotificationSendToLevel() {
        return notificationSendToLevel;
    }

    public String getNotificationWaitLevel() {
        return notificationWaitLevel;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Annotated the same way as the create request, so the JSON names of the flags match across
     * both.
     */
    @JsonProperty("allowAssociateWithReviews")
    public Boolean isAllowAssociateWithReviews() {
        return allowAssociateWithReviews;
    }

    @JsonProperty("enabled")
    public Boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("reviewPool")
    public Boolean isReviewPool() {
        return reviewPool;
    }

    public String getGuid() {
        return guid;
    }
}
