/*
 * Describes one group in a listing: its identity (guid, title, description), its level and six
 * Boolean flags. Server code fills it through setters before serialization. Every value is a
 * nullable wrapper, so an unset flag reaches the output as null rather than false.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupDescription {
    private Boolean allUsers;
    /**
     * The create and edit requests expose this flag through isAllowAssociateWithReviews, while
     * this class uses getAllowAssociateWithReviews.
     */
    private Boolean allowAssociateWithReviews;
    private Boolean builtIn;
    private String description;
    private Boolean enabled;
    private String guid;
    /**
     * An Integer wrapper; unboxing it when it was never set throws NullPointerException.
     */
    private Integer level;
    private Boolean reviewPool;
    private Boolean sync;
    private String title;

    @JsonProperty("allUsers")
    public Boolean isAllUsers() {
        return allUsers;
    }

    public void setAllUsers(Boolean allUsers) {
        this.allUsers = allUsers;
    }

    public Boolean getAllowAssociateWithReviews() {
        return allowAssociateWithReviews;
    }

    public void setAllowAssociateWithReviews(Boolean allowAssociateWithReviews) {
        this.allowAssociateWithReviews = allowAssociateWithReviews;
    }

    public Boolean getBuiltIn() {
        return builtIn;
    }

    public void setBuiltIn(Boolean builtIn) {
        this.builtIn = builtIn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Boolean getReviewPool() {
        return reviewPool;
    }

    public void setReviewPool(Boolean reviewPool) {
        this.reviewPool = reviewPool;
    }

    public Boolean getSync() {
        return sync;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
