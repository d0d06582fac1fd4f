package com.welvitro.collaborator.json.interfaces.template.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdminTemplateChecklist {
    private Integer id;
    private Boolean defaultValue;
    private Boolean mandatory;

    public Integer getId() {
        return id;
    }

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
