/*
 * Describes one item in a user's action list: display texts for the item, its next action, the
 * review and the user's role, a relative URL, the review id, and two Boolean flags for whether the
 * user must act and whether the review needs a commit. Every field has a plain getter and setter
 * with no checks.
 */
package com.welvitro.collaborator.json.interfaces.user;

public class ActionItem {
    private String nextActionText;
    /**
     * Relative, so whoever shows it must resolve it against a base address not held here.
     */
    private String relativeUrl;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean requiresUserAction;
    private Integer reviewId;
    private Boolean reviewNeedsCommit;
    private String reviewText;
    private String roleText;
    private String text;

    public String getNextActionText() {
        return nextActionText;
    }

    public void setNextActionText(String nextActionText) {
        this.nextActionText = nextActionText;
    }

    public String getRelativeUrl() {
        return relativeUrl;
    }

    public void setRelativeUrl(String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    public Boolean getRequiresUserAction() {
        return requiresUserAction;
    }

    public void setRequiresUserAction(Boolean requiresUserAction) {
        this.requiresUserAction = requiresUserAction;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public Boolean getReviewNeedsCommit() {
        return reviewNeedsCommit;
    }

    public void setReviewNeedsCommit(Boolean reviewNeedsCommit) {
        this.reviewNeedsCommit = reviewNeedsCommit;
    }

    public String getReviewText() {
        return reviewText;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    public String getRoleText() {
        return roleText;
    }

    public void setRoleText(String roleText) {
        this.roleText = roleText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
