/*
 * Describes one role's settings as a mutable bean with an Integer id: permission flags,
 * participant count limits and three Character privilege codes. Its fields have names similar to
 * those in AdminRoleConfigurationBase but not the same, for example maxAllowedInReview against
 * maximumAllowedInReview and ownDefectPrivileges against ownDefectPrivilegesCode. Values must
 * therefore be copied field by field between the two classes. This class also has no name or
 * description, and allowedToFinishReviews is a Boolean where the other class has a Character
 * finishReviewCode.
 */
package com.welvitro.collaborator.json.interfaces.role.response;

public class AdminRole {
    private Integer id;
    private Boolean allowedToFinishReviews;
    private Boolean allowedToModifyChecklist;
    private Boolean allowedToModifyParticipants;
    private Boolean allowedToModifyReviewGeneralInfo;
    private Boolean forcedToReadAllComments;
    /**
     * The three counts are independent Integers: nothing here requires minRequiredInReview to be
     * at most maxAllowedInReview, and null means unset.
     */
    private Integer maxAllowedInReview;
    private Integer minNumberToFinishReview;
    private Integer minRequiredInReview;
    /**
     * Privileges are single Character codes stored as given; this class neither decodes nor checks
     * them, and null means no code was set.
     */
    private Character otherDefectPrivileges;
    private Character ownDefectPrivileges;
    private Character redactCommentPrivileges;
    private Boolean requiredElectronicSignature;

    /**
     * Integer id, so an id that was never set reads as null rather than 0.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Boolean wrapper, so null, true and false are all possible; the same holds for every flag in
     * this class.
     */
    public Boolean getAllowedToFinishReviews() {
        return allowedToFinishReviews;
    }

    public void setAllowedToFinishReviews(Boolean allowedToFinishReviews) {
        this.allowedToFinishReviews = allowedToFinishReviews;
    }

    public Boolean getAllowedToModifyChecklist() {
        return allowedToModifyChecklist;
    }

    public void setAllowedToModifyChecklist(Boolean allowedToModifyChecklist) {
        this.allowedToModifyChecklist = allowedToModifyChecklist;
    }

    public Boolean getAllowedToModifyParticipants() {
        return allowedToModifyParticipants;
    }

    public void setAllowedToModifyParticipants(Boolean allowedToModifyParticipants) {
        this.allowedToModifyParticipants = allowedToModifyParticipants;
    }

    public Boolean getAllowedToModifyReviewGeneralInfo() {
        return allowedToModifyReviewGeneralInfo;
    }

    public void setAllowedToModifyReviewGeneralInfo(Boolean allowedToModifyReviewGeneralInfo) {
        this.allowedToModifyReviewGeneralInfo = allowedToModifyReviewGeneralInfo;
    }

    public Boolean getForcedToReadAllComments() {
        return forcedToReadAllComments;
    }

    public void setForcedToReadAllComments(Boolean forcedToReadAllComments) {
        this.forcedToReadAllComments = forcedToReadAllComments;
    }

    public Integer getMaxAllowedInReview() {
        return maxAllowedInReview;
    }

    public void setMaxAllowedInReview(Integer maxAllowedInReview) {
        this.maxAllowedInReview = maxAllowedInReview;
    }

    public Integer getMinNumberToFinishReview() {
        return minNumberToFinishReview;
    }

    public void setMinNumberToFinishReview(Integer minNumberToFinishReview) {
        this.minNumberToFinishReview = minNumberToFinishReview;
    }

    public Integer getMinRequiredInReview() {
        return minRequiredInReview;
    }

    public void setMinRequiredInReview(Integer minRequiredInReview) {
        this.minRequiredInReview = minRequiredInReview;
    }

    public Character getOtherDefectPrivileges() {
        return otherDefectPrivileges;
    }

    public void setOtherDefectPrivileges(Character otherDefectPrivileges) {
        this.otherDefectPrivileges = otherDefectPrivileges;
    }

    public Character getOwnDefectPrivileges() {
        return ownDefectPrivileges;
    }

    public void setOwnDefectPrivileges(Character ownDefectPrivileges) {
        this.ownDefectPrivileges = ownDefectPrivileges;
    }

    public Character getRedactCommentPrivileges() {
        return redactCommentPrivileges;
    }

    public void setRedactCommentPrivileges(Character redactCommentPrivileges) {
        this.redactCommentPrivileges = redactCommentPrivileges;
    }

    /**
     * Unboxing a null result into boolean throws NullPointerException, so check for null first.
     */
    public Boolean getRequiredElectronicSignature() {
        return requiredElectronicSignature;
    }

    public void setRequiredElectronicSignature(Boolean requiredElectronicSignature) {
        this.requiredElectronicSignature = requiredElectronicSignature;
    }
}
