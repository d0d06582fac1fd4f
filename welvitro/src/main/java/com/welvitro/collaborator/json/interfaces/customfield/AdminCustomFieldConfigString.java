/*
 * String settings with the common default value and length limits, plus a validator text that the
 * big string variant lacks.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

public class AdminCustomFieldConfigString extends AdminCustomFieldConfigStringCommon {
    private String validatorText;

    public String getValidatorText() {
        return validatorText;
    }

    public void setValidatorText(String validatorText) {
        this.validatorText = validatorText;
    }
}
