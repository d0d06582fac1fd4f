/*
 * Callback target through which header child widgets report size changes.
 */
package com.welvitro.ccollab.webclient.common.section;

import com.google.gwt.user.client.ui.Widget;

public interface ISectionHeader {
    void addStyleName(String style);

    void onWidgetDataChanged(Widget widget);
}
