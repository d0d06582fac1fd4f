/*
 * Shared base of the select variants: the ordering option and the list of possible values.
 */
package com.welvitro.collaborator.json.interfaces.customfield;

import java.util.List;

public class AdminCustomFieldConfigSelectCommon extends AdminCustomFieldConfigCommon {
    private String orderingOption;
    private List<String> possibleValues;

    public String getOrderingOption() {
        return orderingOption;
    }

    public void setOrderingOption(String orderingOption) {
        this.orderingOption = orderingOption;
    }

    public List<String> getPossibleValues() {
        return possibleValues;
    }

    /**
     * The list given here is kept as it is, not copied, so later changes to it show through the
     * getter.
     */
    public void setPossibleValues(List<String> possibleValues) {
        this.possibleValues = possibleValues;
    }
}
