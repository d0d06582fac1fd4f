/*
 * Shared base of the string settings: the default value and the minimum and maximum length.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public class AdminCustomFieldConfigStringCommon extends AdminCustomFieldConfigCommon {
    private String defaultValue;
    /**
     * Integer rather than int, so an unset length is null and must be handled before unboxing.
     */
    private Integer maxLength;
    private Integer minLength;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }
}
