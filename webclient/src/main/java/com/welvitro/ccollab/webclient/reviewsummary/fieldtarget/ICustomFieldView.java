/*
 * Custom field view that can also remove itself from its grid.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

public interface ICustomFieldView extends IFieldView<com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView> {

    void removeFromGrid();

}
