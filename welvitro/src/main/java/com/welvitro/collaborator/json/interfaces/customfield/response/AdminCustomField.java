/*
 * Describes one admin custom field as sent back to clients: its id, a flag, a nested common config
 * and several string settings. Unlike the request types it has setters, so server code fills an
 * instance field by field before it is serialized. Every value is a nullable wrapper or reference,
 * so a setter that is never called leaves null in the output.
 */
package com.welvitro.collaborator.json.interfaces.customfield.response;

import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigCommon;

public class AdminCustomField {
    private Integer id;
    /**
     * This is a Boolean wrapper, so it has three states: true, false, or null when never set.
     */
    private Boolean applyToAllSubPhases;
    /**
     * Typed as AdminCustomFieldConfigCommon, whereas the create request takes
     * AdminCustomFieldConfig.
     */
    private AdminCustomFieldConfigCommon customFieldConfig;
    private String description;
    /**
     * The phases and the role are plain strings, and nothing in this class checks their values.
     */
    private String mandatoryPhase;
    private String modifyRole;
    private String title;
    private String type;
    private String visiblePhase;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getApplyToAllSubPhases() {
        return applyToAllSubPhases;
    }

    public void setApplyToAllSubPhases(Boolean applyToAllSubPhases) {
        this.applyToAllSubPhases = applyToAllSubPhases;
    }

    public AdminCustomFieldConfigCommon getCustomFieldConfig() {
        return customFieldConfig;
    }

    public void setCustomFieldConfig(AdminCustomFieldConfigCommon customFieldConfig) {
        this.customFieldConfig = customFieldConfig;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMandatoryPhase() {
        return mandatoryPhase;
    }

    public void setMandatoryPhase(String mandatoryPhase) {
        this.mandatoryPhase = mandatoryPhase;
    }

    public String getModifyRole() {
        return modifyRole;
    }

    public void setModifyRole(String modifyRole) {
        this.modifyRole = modifyRole;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVisiblePhase() {
        return visiblePhase;
    }

    public void setVisiblePhase(String visiblePhase) {
        this.visiblePhase = visiblePhase;
    }
}
