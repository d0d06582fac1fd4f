/*
 * Holds system-wide review process options as a mutable bean: switches for deleting, reopening,
 * rejecting and editing reviews, flags for metrics, logging and action items, hide-file settings,
 * a deadline, reject reasons and the character sets for the diff viewer. Every switch is a Boolean
 * wrapper, so it can be null as well as true or false, and unboxing a null one into boolean throws
 * NullPointerException. Setters store exactly what they are given, and getters return the stored
 * objects, lists included, without copying or checking them.
 */
package com.welvitro.collaborator.json.interfaces.reviewprocess;

import java.util.List;

public class AdminReviewProcessOptions {
    private Boolean allowDeleteReviews;
    private Boolean allowEditReviewDetailsAfterComplete;
    private Boolean allowMarkAllRead;
    private Boolean allowParticipantsRejectReviews;
    private Boolean allowReopenReviews;
    private Boolean allowSystemAdministratorPerformReviews;
    /**
     * Character set names are kept as plain strings; nothing here checks that each one names a
     * charset the JVM supports.
     */
    private List<String> characterSetsForDiffViewer;
    private Boolean collectMetrics;
    private Boolean createCommitActionItem;
    private Boolean enableUserFileActivityLog;
    /**
     * A single String here, while AdminHideFileRolePhaseResponse has fields with the same names
     * that hold lists of strings; moving values between the two shapes is left to the caller.
     */
    private String hideFilesAllowedPhase;
    private String hideFilesAllowedRole;
    private Boolean movePullRequestReviewToInspection;
    /**
     * Integer, so an unset deadline is null; this class enforces no unit or range, and stores zero
     * or negative values as given.
     */
    private Integer reviewDeadline;
    /**
     * One free-text description, kept next to a separate list of reject reasons; no method here
     * links the two.
     */
    private String reviewRejectReasonDescription;
    private List<String> reviewRejectReasons;
    /**
     * Like every flag in this class, null means unset rather than false, and nothing here supplies
     * a default.
     */
    private Boolean showHiddenFileOnChange;

    public Boolean getAllowDeleteReviews() {
        return allowDeleteReviews;
    }

    public void setAllowDeleteReviews(Boolean allowDeleteReviews) {
        this.allowDeleteReviews = allowDeleteReviews;
    }

    public Boolean getAllowEditReviewDetailsAfterComplete() {
        return allowEditReviewDetailsAfterComplete;
    }

    public void setAllowEditReviewDetailsAfterComplete(Boolean allowEditReviewDetailsAfterComplete) {
        this.allowEditReviewDetailsAfterComplete = allowEditReviewDetailsAfterComplete;
    }

    public Boolean getAllowMarkAllRead() {
        return allowMarkAllRead;
    }

    public void setAllowMarkAllRead(Boolean allowMarkAllRead) {
        this.allowMarkAllRead = allowMarkAllRead;
    }

    public Boolean getAllowParticipantsRejectReviews() {
        return allowParticipantsRejectReviews;
    }

    public void setAllowParticipantsRejectReviews(Boolean allowParticipantsRejectReviews) {
        this.allowParticipantsRejectReviews = allowParticipantsRejectReviews;
    }

    public Boolean getAllowReopenReviews() {
        return allowReopenReviews;
    }

    public void setAllowReopenReviews(Boolean allowReopenReviews) {
        this.allowReopenReviews = allowReopenReviews;
    }

    public Boolean getAllowSystemAdministratorPerformReviews() {
        return allowSystemAdministratorPerformReviews;
    }

    public void setAllowSystemAdministratorPerformReviews(Boolean allowSystemAdministratorPerformReviews) {
        this.allowSystemAdministratorPerformReviews = allowSystemAdministratorPerformReviews;
    }

    public List<String> getCharacterSetsForDiffViewer() {
        return characterSetsForDiffViewer;
    }

    public void setCharacterSetsForDiffViewer(List<String> characterSetsForDiffViewer) {
        this.characterSetsForDiffViewer = characterSetsForDiffViewer;
    }

    public Boolean getCollectMetrics() {
        return collectMetrics;
    }

    public void setCollectMetrics(Boolean collectMetrics) {
        this.collectMetrics = collectMetrics;
    }

    public Boolean getCreateCommitActionItem() {
        return createCommitActionItem;
    }

    public void setCreateCommitActionItem(Boolean createCommitActionItem) {
        this.createCommitActionItem = createCommitActionItem;
    }

    public Boolean getEnableUserFileActivityLog() {
        return enableUserFileActivityLog;
    }

    public void setEnableUserFileActivityLog(Boolean enableUserFileActivityLog) {
        this.enableUserFileActivityLog = enableUserFileActivityLog;
    }

    public String getHideFilesAllowedPhase() {
        return hideFilesAllowedPhase;
    }

    public void setHideFilesAllowedPhase(String hideFilesAllowedPhase) {
        this.hideFilesAllowedPhase = hideFilesAllowedPhase;
    }

    public String getHideFilesAllowedRole() {
        return hideFilesAllowedRole;
    }

    public void setHideFilesAllowedRole(String hideFilesAllowedRole) {
        this.hideFilesAllowedRole = hideFilesAllowedRole;
    }

    public Boolean getMovePullRequestReviewToInspection() {
        return movePullRequestReviewToInspection;
    }

    public void setMovePullRequestReviewToInspection(Boolean movePullRequestReviewToInspection) {
        this.movePullRequestReviewToInspection = movePullRequestReviewToInspection;
    }

    /**
     * Returns the boxed value; auto-unboxing a null result into int throws NullPointerException.
     */
    public Integer getReviewDeadline() {
        return reviewDeadline;
    }

    public void setReviewDeadline(Integer reviewDeadline) {
        this.reviewDeadline = reviewDeadline;
    }

    public String getReviewRejectReasonDescription() {
        return reviewRejectReasonDescription;
    }

    public void setReviewRejectReasonDescription(String reviewRejectReasonDescription) {
        this.reviewRejectReasonDescription = reviewRejectReasonDescription;
    }

    /**
     * Returns the stored list itself, so edits made through it change these options; an empty list
     * and null stay distinct.
     */
    public List<String> getReviewRejectReasons() {
        return reviewRejectReasons;
    }

    public void setReviewRejectReasons(List<String> reviewRejectReasons) {
        this.reviewRejectReasons = reviewRejectReasons;
    }

    public Boolean getShowHiddenFileOnChange() {
        return showHiddenFileOnChange;
    }

    public void setShowHiddenFileOnChange(Boolean showHiddenFileOnChange) {
        this.showHiddenFileOnChange = showHiddenFileOnChange;
    }
}
