/*
 * Lays out two child widgets side by side, with a split given in percent that UiBinder passes to
 * the constructor. The constructor builds the template first and then sizes the bound elements,
 * and the two UiChild setters fill the left and right panels.
 */
package com.welvitro.ccollab.webclient.common.columns;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

public class TwoColumns extends Composite {
    private static TwoColumnsUiBinder uiBinder = GWT.create(TwoColumnsUiBinder.class);

    @UiField DivElement colLeft;
    @UiField SimplePanel leftPanel;
    @UiField SimplePanel rightPanel;

    @UiConstructor
    public TwoColumns(int splitPercent) {
        initWidget(uiBinder.createAndBindUi(this));
        // The split is not range-checked, so a value outside 0..100 yields a negative width or
        // offset. With splitPercent 30, left is 30 and right is 70: the left column's right offset
        // is 70%, the left panel is 30% wide and the right panel is 70% wide.
        int left = splitPercent;
        int right = 100 - splitPercent;
        // These style calls need the UiField elements, which exist only after createAndBindUi has
        // run on the line above.
        colLeft.getStyle().setRight(right, Unit.PCT);
        leftPanel.getElement().getStyle().setWidth(left, Unit.PCT);
        leftPanel.getElement().getStyle().setLeft(right, Unit.PCT);
        rightPanel.getElement().getStyle().setWidth(right, Unit.PCT);
        rightPanel.getElement().getStyle().setLeft(right, Unit.PCT);
    }

    /**
     * A template may hold at most one <left> child, and SimplePanel.setWidget replaces any earlier
     * widget.
     */
    @UiChild(tagname = "left", limit = 1)
    public void setLeft(Widget left) {
        leftPanel.setWidget(left);
    }

    @UiChild(tagname = "right", limit = 1)
    public void setRight(Widget right) {
        rightPanel.setWidget(right);
    }

    interface TwoColumnsUiBinder extends UiBinder<Widget, TwoColumns> {
    }

}
