/*
 * Wraps a list of admin custom fields. The list is stored and returned by reference, so a null or
 * empty list passes through unchanged.
 */
package com.welvitro.collaborator.json.interfaces.customfield.response;

import java.util.List;

public class AdminCustomFieldsResponse {
    private List<AdminCustomField> customFields;

    public List<AdminCustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<AdminCustomField> customFields) {
        this.customFields = customFields;
    }
}
