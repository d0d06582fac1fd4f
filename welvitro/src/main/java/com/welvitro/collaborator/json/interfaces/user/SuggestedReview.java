/*
 * Describes a review offered as a suggestion: its id, display text, last modification time, and
 * whether it already contains a changelist.
 */
package com.welvitro.collaborator.json.interfaces.user;

import java.util.Date;

public class SuggestedReview {
    private Boolean containsChangelist;
    private String displayText;
    /**
     * java.util.Date is mutable and the getter and setter pass the same object, so changing it
     * outside changes this review's value.
     */
    private Date lastModified;
    private Integer reviewId;

    public Boolean getContainsChangelist() {
        return containsChangelist;
    }

    public void setContainsChangelist(Boolean containsChangelist) {
        this.containsChangelist = containsChangelist;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }
}
