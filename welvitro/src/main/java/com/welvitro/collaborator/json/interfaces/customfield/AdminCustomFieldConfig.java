/*
 * A flat, getter-only form of a custom field's settings. It holds in one class the values that the
 * typed config classes split up: default value, length limits, validator text, ordering option and
 * possible values.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

import java.util.List;

public class AdminCustomFieldConfig {
    private String defaultValue;
    /**
     * Integer rather than int, so an absent length is null.
     */
    private Integer maxLength;
    private Integer minLength;
    private String orderingOption;
    private List<String> possibleValues;
    private String validatorText;

    public String getDefaultValue() {
        return defaultValue;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public String getOrderingOption() {
        return orderingOption;
    }

    public List<String> getPossibleValues() {
        return possibleValues;
    }

    public String getValidatorText() {
        return validatorText;
    }
}
