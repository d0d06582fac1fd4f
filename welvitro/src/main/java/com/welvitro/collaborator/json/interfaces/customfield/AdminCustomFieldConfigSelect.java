/*
 * Select settings plus a single default value, which the multi-select and tree-select variants do
 * not carry.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public class AdminCustomFieldConfigSelect extends AdminCustomFieldConfigSelectCommon {
    private String defaultValue;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
