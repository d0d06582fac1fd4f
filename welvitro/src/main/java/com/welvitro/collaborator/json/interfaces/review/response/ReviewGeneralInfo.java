/*
 * Mutable holder for a review's general details: creation and completion dates, title, access
 * text, reject reason, the owning group, the template, custom field values and a run of
 * whyNotAllowedTo strings. Every field starts null and changes only through its setter, and no
 * method validates, converts or cross-checks anything, so the object carries exactly what was put
 * into it. ReviewSummary holds one instance in its generalInfo field.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.group.response.GroupDescription;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;
import java.util.List;

public class ReviewGeneralInfo {
    /**
     * Both dates are plain strings with no parsing or format check, unlike ReviewInfoImpl and
     * ReviewSummaryChange, which store java.util.Date. Code that compares or sorts them must parse
     * them first, and an empty or unparseable value passes through unchanged.
     */
    private String completionDate;
    private String creationDate;
    /**
     * The list is stored and returned by reference, not copied. A caller that adds to the list
     * from getCustomFieldValue changes this object's state, and a null set here stays null for
     * every reader.
     */
    private List<CustomFieldSettingsTarget> customFieldValue;
    private GroupDescription group;
    /**
     * Boxed Boolean with three states: true, false, or null when never set. Unboxing the result of
     * getIsAllowedArchiveReviewInAnyPhase into a boolean throws NullPointerException in the null
     * case.
     */
    private Boolean isAllowedArchiveReviewInAnyPhase;
    private String rejectReason;
    private String reviewAccess;
    /**
     * reviewTemplate and group hold the objects passed in. Mutating an object returned by a getter
     * changes what this holder exposes, with no setter call needed.
     */
    private ReviewTemplate reviewTemplate;
    private String title;
    /**
     * Each whyNotAllowedTo field is an independent string. Nothing here ties any of them to
     * isAllowedArchiveReviewInAnyPhase or to each other, so setting one never clears or changes
     * another.
     */
    private String whyNotAllowedToAddReviewPoolParticipant;
    private String whyNotAllowedToArchive;
    private String whyNotAllowedToCancel;
    private String whyNotAllowedToModify;
    private String whyNotAllowedToModifyChecklist;
    private String whyNotAllowedToModifyChecklistItem;
    private String whyNotAllowedToModifyParticipants;
    private String whyNotAllowedToModifyReview;
    private String whyNotAllowedToReject;
    private String whyNotAllowedToReopen;

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public List<CustomFieldSettingsTarget> getCustomFieldValue() {
        return customFieldValue;
    }

    public void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue) {
        this.customFieldValue = customFieldValue;
    }

    public GroupDescription getGroup() {
        return group;
    }

    public void setGroup(GroupDescription group) {
        this.group = group;
    }

    /**
     * The accessor keeps the is prefix inside its name. Bean introspection therefore derives the
     * property name isAllowedArchiveReviewInAnyPhase, and renaming either accessor changes that
     * derived name.
     */
    public Boolean getIsAllowedArchiveReviewInAnyPhase() {
        return isAllowedArchiveReviewInAnyPhase;
    }

    public void setIsAllowedArchiveReviewInAnyPhase(Boolean isAllowedArchiveReviewInAnyPhase) {
        this.isAllowedArchiveReviewInAnyPhase = isAllowedArchiveReviewInAnyPhase;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public String getReviewAccess() {
        return reviewAccess;
    }

    public void setReviewAccess(String reviewAccess) {
        this.reviewAccess = reviewAccess;
    }

    public ReviewTemplate getReviewTemplate() {
        return reviewTemplate;
    }

    public void setReviewTemplate(ReviewTemplate reviewTemplate) {
        this.reviewTemplate = reviewTemplate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWhyNotAllowedToAddReviewPoolParticipant() {
        return whyNotAllowedToAddReviewPoolParticipant;
    }

    public void setWhyNotAllowedToAddReviewPoolParticipant(String whyNotAllowedToAddReviewPoolParticipant) {
        this.whyNotAllowedToAddReviewPoolParticipant = whyNotAllowedToAddReviewPoolParticipant;
    }

    public String getWhyNotAllowedToArchive() {
        return whyNotAllowedToArchive;
    }

    public void setWhyNotAllowedToArchive(String whyNotAllowedToArchive) {
        this.whyNotAllowedToArchive = whyNotAllowedToArchive;
    }

    public String getWhyNotAllowedToCancel() {
        return whyNotAllowedToCancel;
    }

    public void setWhyNotAllowedToCancel(String whyNotAllowedToCancel) {
        this.whyNotAllowedToCancel = whyNotAllowedToCancel;
    }

    public String getWhyNotAllowedToModify() {
        return whyNotAllowedToModify;
    }

    public void setWhyNotAllowedToModify(String whyNotAllowedToModify) {
        this.whyNotAllowedToModify = whyNotAllowedToModify;
    }

    public String getWhyNotAllowedToModifyChecklist() {
        return whyNotAllowedToModifyChecklist;
    }

    public void setWhyNotAllowedToModifyChecklist(String whyNotAllowedToModifyChecklist) {
        this.whyNotAllowedToModifyChecklist = whyNotAllowedToModifyChecklist;
    }

    public String getWhyNotAllowedToModifyChecklistItem() {
        return whyNotAllowedToModifyChecklistItem;
    }

    public void setWhyNotAllowedToModifyChecklistItem(String whyNotAllowedToModifyChecklistItem) {
        this.whyNotAllowedToModifyChecklistItem = whyNotAllowedToModifyChecklistItem;
    }

    public String getWhyNotAllowedToModifyParticipants() {
        return whyNotAllowedToModifyParticipants;
    }

    public void setWhyNotAllowedToModifyParticipants(String whyNotAllowedToModifyParticipants) {
        this.whyNotAllowedToModifyParticipants = whyNotAllowedToModifyParticipants;
    }

    public String getWhyNotAllowedToModifyReview() {
        return whyNotAllowedToModifyReview;
    }

    public void setWhyNotAllowedToModifyReview(String whyNotAllowedToModifyReview) {
        this.whyNotAllowedToModifyReview = whyNotAllowedToModifyReview;
    }

    public String getWhyNotAllowedToReject() {
        return whyNotAllowedToReject;
    }

    public void setWhyNotAllowedToReject(String whyNotAllowedToReject) {
        this.whyNotAllowedToReject = whyNotAllowedToReject;
    }

    public String getWhyNotAllowedToReopen() {
        return whyNotAllowedToReopen;
    }

    public void setWhyNotAllowedToReopen(String whyNotAllowedToReopen) {
        this.whyNotAllowedToReopen = whyNotAllowedToReopen;
    }
}
