/*
 * Lets an anchor-like widget be switched on and off, since an anchor has no native disabled state.
 * While disabled, it drops mouse, focus and click events before they reach FocusWidget. Disabling
 * saves the element's href and tabindex attributes and removes them, then adds the "disabled"
 * dependent style name. Enabling puts back whichever saved values are non-empty and removes that
 * style. setTabIndex and setHrefWhenEnabled change the saved values, so a change made while
 * disabled takes effect on the next enable.
 */
package com.google.gwt.user.client.ui;

import com.google.common.base.Strings;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;

/**
 * Provide ability to disable and enable an Anchor
 */
class AnchorEnablementFix extends FocusWidget {

    private static final String STYLE_DISABLED_SUFFIX = "disabled";
    private static final String LABEL_HREF = "href";
    private static final String LABEL_TABINDEX = "tabindex";

    /**
     * Own enabled flag, starting true; setEnabled never calls super.setEnabled, so the element's
     * disabled property is left untouched.
     */
    private boolean enabled;
    private String href;
    private String tabindex;

    public AnchorEnablementFix() {
        href = null;
        tabindex = null;
        enabled = true;
    }

    @Override
    public void onBrowserEvent(Event event) {
        // Only the five listed event types are blocked when disabled; every other event type falls
        // through to the base handler.
        switch (DOM.eventGetType(event)) {
            case Event.ONMOUSEDOWN:
            case Event.ONMOUSEUP:
            case Event.ONFOCUS:
            case Event.ONCLICK:
            case Event.ONDBLCLICK:
                if (!isEnabled()) {
                    return;
                }
        }

        super.onBrowserEvent(event);
    }

    /**
     * Specify the tab index that is perserved across enable/disable cycles
     */
    @Override
    public void setTabIndex(int tabIndex) {
        if (isEnabled()) {
            super.setTabIndex(tabIndex);
        } else {
            // While disabled the attribute must stay off the element, so the value is held for the
            // next enable. For example, setTabIndex(3) while disabled applies tabindex "3" on
            // enable.
            tabindex = Integer.toString(tabIndex);
        }
    }

    protected void setHrefWhenEnabled(String href) {
        this.href = href;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skipping repeated calls matters: a second disable would read the already removed
        // attributes and overwrite the saved href and tabindex with nothing.
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;
        if (enabled) {
            if (!Strings.isNullOrEmpty(href)) {
                getElement().setAttribute(LABEL_HREF, href);
            }
            
            if (!Strings.isNullOrEmpty(tabindex)) {
                getElement().setAttribute(LABEL_TABINDEX, tabindex);
            }

            removeStyleDependentName(STYLE_DISABLED_SUFFIX);
        } else {
            // save the href & remove it
            href = getElement().getAttribute(LABEL_HREF);
            getElement().removeAttribute(LABEL_HREF);

            // save the tabindex & remove it
            tabindex = getElement().getAttribute(LABEL_TABINDEX);
            getElement().removeAttribute(LABEL_TABINDEX);

            addStyleDependentName(STYLE_DISABLED_SUFFIX);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
