/*
 * Holds the settings of one role configuration as a Jackson-mapped bean: a name and description,
 * Character codes for finishing reviews and for defect privileges, participant count limits and
 * five Boolean permission flags. CreateAdminRoleTemplateRequest uses this class directly for its
 * four roles. AdminRoleConfigurationWithId extends it with an id for the shapes that refer to
 * existing roles. The Boolean flags are read through is-prefixed getters, which is why each of
 * those getters carries an explicit JSON property name.
 */
package com.welvitro.collaborator.json.interfaces.roletemplate;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdminRoleConfigurationBase {
    private String description;
    /**
     * The three Character fields hold single-character codes. CodeDescriptionResponse lists
     * CodeDescription pairs under matching names, but this class stores each code as given without
     * checking it against any list.
     */
    private Character finishReviewCode;
    /**
     * The limits are independent Integers with no ordering enforced between minimum and maximum;
     * null means the value is absent.
     */
    private Integer maximumAllowedInReview;
    private Integer minimumNumberRequiredToFinish;
    private Integer minimumRequiredInReview;
    private String name;
    private Character otherDefectPrivilegesCode;
    private Character ownDefectPrivilegesCode;
    private Boolean allowedToModifyChecklist;
    private Boolean allowedToModifyParticipants;
    private Boolean allowedToModifyReviewGeneralInfo;
    private Boolean forcedToReadAllComments;
    private Boolean requiredElectronicSignature;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Character getFinishReviewCode() {
        return finishReviewCode;
    }

    public void setFinishReviewCode(Character finishReviewCode) {
        this.finishReviewCode = finishReviewCode;
    }

    public Integer getMaximumAllowedInReview() {
        return maximumAllowedInReview;
    }

    public void setMaximumAllowedInReview(Integer maximumAllowedInReview) {
        this.maximumAllowedInReview = maximumAllowedInReview;
    }

    public Integer getMinimumNumberRequiredToFinish() {
        return minimumNumberRequiredToFinish;
    }

    public void setMinimumNumberRequiredToFinish(Integer minimumNumberRequiredToFinish) {
        this.minimumNumberRequiredToFinish = minimumNumberRequiredToFinish;
    }

    public Integer getMinimumRequiredInReview() {
        return minimumRequiredInReview;
    }

    public void setMinimumRequiredInReview(Integer minimumRequiredInReview) {
        this.minimumRequiredInReview = minimumRequiredInReview;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Character getOtherDefectPrivilegesCode() {
        return otherDefectPrivilegesCode;
    }

    public void setOtherDefectPrivilegesCode(Character otherDefectPrivilegesCode) {
        this.otherDefectPrivilegesCode = otherDefectPrivilegesCode;
    }

    public Character getOwnDefectPrivilegesCode() {
        return ownDefectPrivilegesCode;
    }

    public void setOwnDefectPrivilegesCode(Character ownDefectPrivilegesCode) {
        this.ownDefectPrivilegesCode = ownDefectPrivilegesCode;
    }

    /**
     * Jackson's default detection treats an is-prefixed method as a getter only when it returns
     * primitive boolean, not the Boolean wrapper returned here. This annotation is what puts the
     * flag into serialized JSON, under the same name the setter reads.
     */
    @JsonProperty("allowedToModifyChecklist")
    public Boolean isAllowedToModifyChecklist() {
        return allowedToModifyChecklist;
    }

    /**
     * Pairs with the annotated getter above; renaming one side without the other would split
     * reading and writing across two JSON names.
     */
    public void setAllowedToModifyChecklist(Boolean allowedToModifyChecklist) {
        this.allowedToModifyChecklist = allowedToModifyChecklist;
    }

    @JsonProperty("allowedToModifyParticipants")
    public Boolean isAllowedToModifyParticipants() {
        return allowedToModifyParticipants;
    }

    public void setAllowedToModifyParticipants(Boolean allowedToModifyParticipants) {
        this.allowedToModifyParticipants = allowedToModifyParticipants;
    }

    @JsonProperty("allowedToModifyReviewGeneralInfo")
    public Boolean isAllowedToModifyReviewGeneralInfo() {
        return allowedToModifyReviewGeneralInfo;
    }

    public void setAllowedToModifyReviewGeneralInfo(Boolean allowedToModifyReviewGeneralInfo) {
        this.allowedToModifyReviewGeneralInfo = allowedToModifyReviewGeneralInfo;
    }

    @JsonProperty("forcedToReadAllComments")
    public Boolean isForcedToReadAllComments() {
        return forcedToReadAllComments;
    }

    public void setForcedToReadAllComments(Boolean forcedToReadAllComments) {
        this.forcedToReadAllComments = forcedToReadAllComments;
    }

    @JsonProperty("requiredElectronicSignature")
    public Boolean isRequiredElectronicSignature() {
        return requiredElectronicSignature;
    }

    public void setRequiredElectronicSignature(Boolean requiredElectronicSignature) {
        this.requiredElectronicSignature = requiredElectronicSignature;
    }
}
