/*
 * Holds the input for creating an admin custom field: several string settings, a nested config
 * object and one optional flag. It has getters only, so values reach it only through
 * deserialization, and any property left out of the input stays null.
 */
package com.welvitro.collaborator.json.interfaces.customfield.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfig;

public class CreateAdminCustomFieldRequest {
    private AdminCustomFieldConfig customFieldConfig;
    private String description;
    private String mandatoryPhase;
    private String modifyRole;
    private String title;
    private String type;
    private String visiblePhase;
    private Boolean applyToAllSubPhases;

    public AdminCustomFieldConfig getCustomFieldConfig() {
        return customFieldConfig;
    }

    public String getDescription() {
        return description;
    }

    public String getMandatoryPhase() {
        return mandatoryPhase;
    }

    public String getModifyRole() {
        return modifyRole;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getVisiblePhase() {
        return visiblePhase;
    }

    /**
     * The annotation sets the JSON name applyToAllSubPhases for this is-prefixed getter of a
     * Boolean wrapper. A null value throws NullPointerException if it is unboxed to boolean.
     */
    @JsonProperty("applyToAllSubPhases")
    public Boolean isApplyToAllSubPhases() {
        return applyToAllSubPhases;
    }
}
