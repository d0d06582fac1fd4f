package com.welvitro.ccollab.webclient.common.section;

import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;

/**
 * Check box that shows an item count and can report changes to its container.
 */
public interface IFilterCheckBox extends HasValue<Boolean> {
    /**
     * @param itemsNumber The number of items shown next to the check box
     */
    void setItemsNumber(int itemsNumber);

    void setChecked(boolean checked);

    void setText(String text);

    /**
     * Implementations may ignore containers that are not section headers.
     */
    void setParentContainer(Widget parentWidget);
}
