/*
 * Pairs a custom field title with a list of string values, each kept as a plain property with its
 * own getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

import java.util.List;

public class CustomFieldSettingsTarget {
    private String customFieldTitle;
    private List<String> customFieldValue;

    public String getCustomFieldTitle() {
        return customFieldTitle;
    }

    public void setCustomFieldTitle(String customFieldTitle) {
        this.customFieldTitle = customFieldTitle;
    }

    public List<String> getCustomFieldValue() {
        return customFieldValue;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show here.
     */
    public void setCustomFieldValue(List<String> customFieldValue) {
        this.customFieldValue = customFieldValue;
    }
}
