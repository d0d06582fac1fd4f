/*
 * A filter input made of a TextBox with placeholder text plus a separate busy indicator. Value,
 * text and key handler methods all forward to the inner text box, so handlers registered here
 * receive its events. The busy indicator changes only through displayBusyIcon, which leaves the
 * text alone.
 */
package com.welvitro.ccollab.webclient.common.section;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.HasAllKeyHandlers;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

public class FilterTextBox extends Composite implements HasText, HasValue<String>, HasAllKeyHandlers {
    interface FilterTextBoxUiBinder extends UiBinder<Widget, FilterTextBox> {}
    private static FilterTextBoxUiBinder uiBinder = GWT.create(FilterTextBoxUiBinder.class);

    /**
     * Every HasValue, HasText and key handler method of this class works on this box.
     */
    @UiField
    TextBox filerTextBox;

    /**
     * Only displayBusyIcon changes this, so a caller that shows it must also hide it again.
     */
    @UiField
    InlineLabel busyIcon;

    public FilterTextBox() {
        initWidget(uiBinder.createAndBindUi(this));
        // Written as a DOM property once binding has created the input element.
        filerTextBox.getElement().setPropertyString("placeholder", "Filter Review title, Author, Status, etc.");
    }

    @Override
    public String getValue() {
        return filerTextBox.getValue();
    }

    @Override
    public void setValue(String value) {
        // Fires no ValueChangeEvent.
        filerTextBox.setValue(value);
    }

    @Override
    public void setValue(String value, boolean fireEvents) {
        // TextBox fires the event only when fireEvents is true and the new value differs from the
        // old one.
        filerTextBox.setValue(value, fireEvents);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
        return filerTextBox.addValueChangeHandler(handler);
    }

    public String getText() {
        return filerTextBox.getText();
    }

    public void setText(String text) {
        filerTextBox.setText(text);
    }

    @Override
    public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
        return filerTextBox.addKeyDownHandler(handler);
    }

    @Override
    public HandlerRegistration addKeyPressHandler(KeyPressHandler handler) {
        return filerTextBox.addKeyPressHandler(handler);
    }

    @Override
    public HandlerRegistration addKeyUpHandler(KeyUpHandler handler) {
        return filerTextBox.addKeyUpHandler(handler);
    }

    /**
     * Only toggles visibility; the text box stays editable either way.
     */
    public void displayBusyIcon(boolean display) {
        busyIcon.setVisible(display);
    }
}
