/*
 * Summarises one defect in a conversation: creation date text, creator as a Contributor plus a
 * separate creator id, custom field values, defect id, external name, state, text, and three text
 * fields about deleting, fixing and modifying. All fields are nullable with plain getters and
 * setters, and the custom field list is kept by reference.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;
import java.util.List;

public class DefectSummary {
    private String creationDate;
    private Contributor creator;
    private Integer creatorId;
    /**
     * Same element type as ReviewChecklistItem.customFieldValue, so code handling custom field
     * values can treat defects and checklist items alike.
     */
    private List<CustomFieldSettingsTarget> customFieldValue;
    private Integer defectId;
    private String externalName;
    /**
     * Unlike MarkDefectRequest.DefectMarkType, state is a free string, so its values are not
     * limited by an enum here.
     */
    private String state;
    private String text;
    /**
     * Three independent nullable strings; nothing here ties them to state or to each other, so a
     * caller must read each one for the action it cares about.
     */
    private String whyNotAllowedToDelete;
    private String whyNotAllowedToFix;
    private String whyNotAllowedToModify;

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public Contributor getCreator() {
        return creator;
    }

    public void setCreator(Contributor creator) {
        this.creator = creator;
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public List<CustomFieldSettingsTarget> getCustomFieldValue() {
        return customFieldValue;
    }

    public void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue) {
        this.customFieldValue = customFieldValue;
    }

    public Integer getDefectId() {
        return defectId;
    }

    public void setDefectId(Integer defectId) {
        this.defectId = defectId;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getWhyNotAllowedToDelete() {
        return whyNotAllowedToDelete;
    }

    public void setWhyNotAllowedToDelete(String whyNotAllowedToDelete) {
        this.whyNotAllowedToDelete = whyNotAllowedToDelete;
    }

    public String getWhyNotAllowedToFix() {
        return whyNotAllowedToFix;
    }

    public void setWhyNotAllowedToFix(String whyNotAllowedToFix) {
        this.whyNotAllowedToFix = whyNotAllowedToFix;
    }

    public String getWhyNotAllowedToModify() {
        return whyNotAllowedToModify;
    }

    public void setWhyNotAllowedToModify(String whyNotAllowedToModify) {
        this.whyNotAllowedToModify = whyNotAllowedToModify;
    }
}
