/*
 * Extends a checklist with two template-specific Boolean flags, each exposed in JSON through an
 * annotated is-getter.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.collaborator.json.interfaces.checklist.response.AdminChecklist;

/**
 * A checklist of a template: the checklist's own fields, and whether the template gives it by default
 * and makes it mandatory.
 */
public class AdminTemplateChecklist extends AdminChecklist {
    /**
     * Named defaultValue because default is a Java keyword; the JSON name default comes from the
     * annotation on isDefault and from the setDefault setter name.
     */
    private Boolean defaultValue;
    private Boolean mandatory;

    @JsonProperty("default")
    public Boolean isDefault() {
        return defaultValue;
    }

    public void setDefault(Boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    @JsonProperty("mandatory")
    public Boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }
}
