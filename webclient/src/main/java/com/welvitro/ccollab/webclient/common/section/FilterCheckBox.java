/*
 * A check box with an optional count label beside it, built from a UiBinder template. The count
 * label is shown only for a positive count, and clicking it clears the box. Once a section header
 * is registered through setParentContainer, each count change asks that header to recompute its
 * layout, because the label's width changes. Value reads, writes and handler registration all go
 * to the inner CheckBox, so value change events come from it.
 */
package com.welvitro.ccollab.webclient.common.section;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

public class FilterCheckBox extends Composite implements IFilterCheckBox {
    interface FilterCheckBoxUiBinder extends UiBinder<Widget, FilterCheckBox> {}
    private static FilterCheckBoxUiBinder uiBinder = GWT
            .create(FilterCheckBoxUiBinder.class);


    /**
     * Handlers added through addValueChangeHandler sit on this widget, so any event meant for them
     * has to be fired on it.
     */
    @UiField
    public CheckBox checkBox;

    @UiField
    Label label;

    private String checkBoxId;

    /**
     * Stays null until setParentContainer receives an ISectionHeader; while it is null, count
     * changes notify no one.
     */
    private ISectionHeader sectionHeader;

    public FilterCheckBox() {
        initWidget(uiBinder.createAndBindUi(this));
        // CheckBox renders a wrapper element whose first child is the input. Reusing that input's
        // id for the label's "for" attribute ties the count label to the box.
        checkBoxId = checkBox.getElement().getFirstChildElement().getId();
        label.getElement().setAttribute("for", checkBoxId);
        // Hidden until setItemsNumber gets a positive count.
        label.getElement().getStyle().setDisplay(Style.Display.NONE);
    }

    public void setItemsNumber(int value) {
        // Zero and negative counts both hide the label; for example, 0 hides it and 3 shows "3".
        if (value > 0) {
            label.setText(Integer.toString(value));
            label.getElement().getStyle().setDisplay(Style.Display.INITIAL);

            label.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // Passing true fires a ValueChangeEvent, so listeners see the clear just as if
                    // the user had unchecked the box.
                    checkBox.setValue(false, true);
                }
            });

        } else {
            label.getElement().getStyle().setDisplay(Style.Display.NONE);
        }

        // Runs whether the label was shown or hidden, since either change alters the widget's
        // width.
        if (sectionHeader != null) {
            notifyParent();
        }
    }

    public void setChecked(boolean checked) {
        setValue(checked);
    }

    @Override
    public void setText(String text)
    {
        checkBox.setText(text);
    }

    @Override
    public void setParentContainer(Widget parentWidget) {
        // Any other widget type is ignored, and an earlier registered header is kept.
        if (parentWidget instanceof ISectionHeader) {
            this.sectionHeader = (ISectionHeader) parentWidget;
        }
    }

    @Override
    public Boolean getValue() {
        return checkBox.getValue();
    }

    public void setValue(Boolean value) {
        // Updates the box without notifying value change handlers.
        checkBox.setValue(value, false);
    }

    /**
     * Null counts as false. The box is always updated, but a ValueChangeEvent is fired from the
     * inner check box, where the handlers are registered, only when the value actually changes and
     * fireEvents is true.
     */
    public void setValue(Boolean value, boolean fireEvents) {
        if (value == null) {
            value = false;
        }

        // Read before the update so an unchanged value returns without firing.
        Boolean oldValue = getValue();

        checkBox.setValue(value);

        if (value.equals(oldValue)) {
            return;
        }

        if (fireEvents) {
            ValueChangeEvent.fire(checkBox, value);
        }
    }

    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Boolean> handler) {
        return checkBox.addValueChangeHandler(handler);
    }

    private void notifyParent() {
        // SectionHeader answers this by recomputing its dock zone sizes.
        this.sectionHeader.onWidgetDataChanged(this);
    }
}
