/*
 * Describes one custom field's settings as a mutable bean: its type and modify role as enums, a
 * title, description and default value, a list of items, length limits, a validator string, a
 * required flag and two lists of ReviewPhase values. ReviewTemplate holds lists of these for
 * defects, participants and reviews. Nothing here checks the values against each other; setters
 * store what they receive and getters return the same objects.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import java.util.List;

public class CustomFieldSettings {
    private Boolean allowInspectionReworkMoving;
    private CustomFieldModifyRole customFieldModifyRole;
    private CustomFieldType customFieldType;
    private String defaultValue;
    private String description;
    /**
     * Item strings are stored as given: duplicates and an empty list are kept, and nothing checks
     * that defaultValue appears among them.
     */
    private List<String> items;
    /**
     * Mandatory and visible phases are separate lists, and this class does not require either one
     * to contain the other.
     */
    private List<ReviewPhase> mandatoryPhases;
    /**
     * Integer limits, so null means no value; no ordering between minimumLength and maximumLength
     * is enforced, and zero or negative values are stored as given.
     */
    private Integer maximumLength;
    private Integer minimumLength;
    private Boolean required;
    private String title;
    /**
     * A free-form String; this class never compiles or applies it.
     */
    private String validator;
    private List<ReviewPhase> visiblePhases;

    public Boolean getAllowInspectionReworkMoving() {
        return allowInspectionReworkMoving;
    }

    public void setAllowInspectionReworkMoving(Boolean allowInspectionReworkMoving) {
        this.allowInspectionReworkMoving = allowInspectionReworkMoving;
    }

    public CustomFieldModifyRole getCustomFieldModifyRole() {
        return customFieldModifyRole;
    }

    public void setCustomFieldModifyRole(CustomFieldModifyRole customFieldModifyRole) {
        this.customFieldModifyRole = customFieldModifyRole;
    }

    public CustomFieldType getCustomFieldType() {
        return customFieldType;
    }

    public void setCustomFieldType(CustomFieldType customFieldType) {
        this.customFieldType = customFieldType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public List<ReviewPhase> getMandatoryPhases() {
        return mandatoryPhases;
    }

    public void setMandatoryPhases(List<ReviewPhase> mandatoryPhases) {
        this.mandatoryPhases = mandatoryPhases;
    }

    public Integer getMaximumLength() {
        return maximumLength;
    }

    public void setMaximumLength(Integer maximumLength) {
        this.maximumLength = maximumLength;
    }

    public Integer getMinimumLength() {
        return minimumLength;
    }

    public void setMinimumLength(Integer minimumLength) {
        this.minimumLength = minimumLength;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValidator() {
        return validator;
    }

    public void setValidator(String validator) {
        this.validator = validator;
    }

    public List<ReviewPhase> getVisiblePhases() {
        return visiblePhases;
    }

    public void setVisiblePhases(List<ReviewPhase> visiblePhases) {
        this.visiblePhases = visiblePhases;
    }
}
