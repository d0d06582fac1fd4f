/*
 * Holds a custom field id and its list of definition strings, readable through getters only, with
 * no setters.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.request;

import java.util.List;

public class CustomFieldDefinitionRequest {
    private List<String> customFieldDefinitions;
    private Integer customFieldId;

    public List<String> getCustomFieldDefinitions() {
        return customFieldDefinitions;
    }

    public Integer getCustomFieldId() {
        return customFieldId;
    }
}
