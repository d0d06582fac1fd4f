/*
 * Concrete holder behind ReviewInfo: each interface setter writes one private field, and getters
 * the interface lacks expose the rest. No field has a default, so every getter returns null until
 * its setter runs. Nothing checks required values or consistency between fields, such as
 * creationDate against deadline.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.request.AccessPolicy;
import com.welvitro.collaborator.json.interfaces.review.request.CustomField;
import java.util.Date;
import java.util.List;

public class ReviewInfoImpl implements ReviewInfo {
    private ReviewPhase reviewPhase;
    private AccessPolicy accessPolicy;
    /**
     * The four custom field lists (checklistItemCustomFields, customFields, internalCustomFields,
     * participantCustomFields) share the CustomField element type but stay separate. Nothing here
     * moves entries between them or copies the list passed in, so later changes to a caller's list
     * show through the getter.
     */
    private List<CustomField> checklistItemCustomFields;
    /**
     * creationDate, deadline and lastActivity keep the Date objects passed in, not copies. Because
     * Date is mutable, calling setTime on a returned value alters this object's stored date too.
     */
    private Date creationDate;
    private List<CustomField> customFields;
    private Date deadline;
    private String displayText;
    private String groupGuid;
    private List<CustomField> internalCustomFields;
    private Date lastActivity;
    private List<CustomField> participantCustomFields;
    /**
     * Boxed Integer, so an unset id stays null. Auto-unboxing getReviewId() into an int throws
     * NullPointerException when setReviewId was never called.
     */
    private Integer reviewId;
    private String templateName;
    private String title;

    /**
     * The only getter declared by ReviewInfo. Every getter below is reachable only through a
     * ReviewInfoImpl reference.
     */
    public ReviewPhase getReviewPhase() {
        return reviewPhase;
    }

    public void setReviewPhase(ReviewPhase reviewPhase) {
        this.reviewPhase = reviewPhase;
    }

    public AccessPolicy getAccessPolicy() {
        return accessPolicy;
    }

    public void setAccessPolicy(AccessPolicy accessPolicy) {
        this.accessPolicy = accessPolicy;
    }

    public List<CustomField> getChecklistItemCustomFields() {
        return checklistItemCustomFields;
    }

    public void setChecklistItemCustomFields(List<CustomField> checklistItemCustomFields) {
        this.checklistItemCustomFields = checklistItemCustomFields;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public Date getDeadline() {
        return deadline;
    }

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public List<CustomField> getInternalCustomFields() {
        return internalCustomFields;
    }

    public void setInternalCustomFields(List<CustomField> internalCustomFields) {
        this.internalCustomFields = internalCustomFields;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public List<CustomField> getParticipantCustomFields() {
        return participantCustomFields;
    }

    public void setParticipantCustomFields(List<CustomField> participantCustomFields) {
        this.participantCustomFields = participantCustomFields;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
