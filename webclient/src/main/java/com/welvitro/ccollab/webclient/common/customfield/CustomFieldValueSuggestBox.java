/*
 * A string-valued suggest box, visible only within this package, used as a custom field control.
 * It adds focus and blur registration so it fits views that require those handler interfaces.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.welvitro.ccollab.webclient.common.custominput.ValueSuggestBox;

import java.util.Comparator;

class CustomFieldValueSuggestBox extends ValueSuggestBox<String> implements HasFocusHandlers, HasBlurHandlers {

    @SuppressWarnings("unchecked")
    public CustomFieldValueSuggestBox() {
        // Both renderers turn null into empty output, and the HTML renderer escapes the string
        // with SafeHtmlUtils.fromString so suggestion text shows as literal characters.
        super(new AbstractRenderer<String>() {
            @Override
            public String render(String str) {
                return str == null ? "" : str;
            }
        }, new AbstractSafeHtmlRenderer<String>() {
            @Override
            public SafeHtml render(String str) {
                return str == null ? SafeHtmlUtils.EMPTY_SAFE_HTML : SafeHtmlUtils.fromString(str);
            }
        }, 19, null, new Comparator<String>() {

            @Override
            public int compare(String str1, String str2) {
                return 0; // values are not sorted
            }
        });
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        // Focus and blur are registered as DOM handlers on this widget's element, and the returned
        // registration removes them again.
        return addDomHandler(handler, FocusEvent.getType());
    }

    @Override
    public HandlerRegistration addBlurHandler(BlurHandler handler) {
        return addDomHandler(handler, BlurEvent.getType());
    }

}
