/*
 * Centers one child widget both horizontally and vertically by placing it in the only cell of a
 * one-by-one grid that stretches to the full height and width of its container.
 */
package com.welvitro.ccollab.webclient.common.center;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HasOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

public class CenterPanel extends Composite implements HasOneWidget {
    private final Grid table = new Grid(1, 1);

    public CenterPanel() {
        table.setHeight("100%");
        table.setWidth("100%");
        // The alignment is set on cell (0,0) itself, so any widget put there later by either
        // setWidget overload is centered without further setup.
        table.getCellFormatter().setAlignment(0, 0, HasAlignment.ALIGN_CENTER, HasAlignment.ALIGN_MIDDLE);
        initWidget(table);
    }

    public CenterPanel(Widget widget) {
        this();
        setWidget(widget);
    }

    @Override
    public Widget getWidget() {
        return table.getWidget(0, 0);
    }

    @Override
    public void setWidget(IsWidget widget) {
        table.setWidget(0, 0, widget);
    }

    /**
     * Writes the same single cell as the IsWidget overload, so it replaces any earlier child.
     */
    @SuppressWarnings("all")
    public void setWidget(Widget widget) {
        table.setWidget(0, 0, widget);
    }
}
