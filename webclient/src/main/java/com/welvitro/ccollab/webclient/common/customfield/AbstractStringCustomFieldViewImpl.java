/*
 * Adapts a text box to the base view's set-of-strings value contract, where the value is a
 * one-element set holding the box's text. After the base constructor has placed the view in the
 * grid, this class forwards the box's own value changes and every key release as value-change
 * events of this view. It then loads the default text.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.common.collect.Iterables;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

import java.util.Collections;
import java.util.Set;

public abstract class AbstractStringCustomFieldViewImpl<W extends TextBoxBase> extends AbstractCustomFieldViewImpl<W> {

    public AbstractStringCustomFieldViewImpl(Grid parent, ICustomField field, CustomFieldLayout layout, IHtmlLinkifier linkifier,
            IAsyncContext linkifyContext, W widget, String defaultValue, int startColumnIndex) {
        super(parent, field, layout, linkifier, linkifyContext, widget, defaultValue, startColumnIndex);

        widget.addValueChangeHandler(new ValueChangeHandler<String>() {

            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                ValueChangeEvent.fire(AbstractStringCustomFieldViewImpl.this, getValue());
            }
        });

        // Key releases are forwarded too, so listeners see each edit while the user types. Keys
        // that leave the text unchanged still fire an event.
        widget.addKeyUpHandler(new KeyUpHandler() {

            @Override
            public void onKeyUp(KeyUpEvent event) {
                ValueChangeEvent.fire(AbstractStringCustomFieldViewImpl.this, getValue());
            }
        });

        setDefaultValue();
    }

    @Override
    public void setDefaultValue() {
        widget.setValue(defaultValue);
    }

    void setValue(String value) {
        // The cursor is clamped to the new text length, so it stays put when it still fits: a
        // cursor at 8 with a new value of "abc" lands at 3. The value must be non-null because its
        // length is read.
        int cursorPosition = widget.getCursorPos();
        widget.setValue(value);
        cursorPosition = Math.min(cursorPosition, value.length());
        widget.setCursorPos(cursorPosition);
    }

    // AbstractCustomFieldViewImpl implementation

    @Override
    public void setValue(Set<String> value) {
        // getOnlyElement throws if the set is empty or holds more than one string.
        setValue(Iterables.getOnlyElement(value));
    }

    @Override
    public Set<String> getValue() {
        return Collections.singleton(widget.getValue());
    }

    @Override
    public boolean isKeyboardInput() {
        return true;
    }
}
