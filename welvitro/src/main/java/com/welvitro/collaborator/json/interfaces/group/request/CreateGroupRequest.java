/*
 * Holds the input for creating a group: a guid, a title, a description and three optional flags.
 * The values are read-only, and any one left out of the input is null.
 */
package com.welvitro.collaborator.json.interfaces.group.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.collaborator.json.interfaces.HasGuid;

public class CreateGroupRequest implements HasGuid {
    private String description;
    private String guid;
    private String title;
    private Boolean allowAssociateWithReviews;
    private Boolean enabled;
    private Boolean reviewPool;

    public String getDescription() {
        return description;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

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
}
