package com.google.gwt.user.client.ui;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;

/**
 * This is the IE implementation needed for fixing Anchor DOM Events
 * to support disable functionality.  When "javascript:" in the href
 * exists, IE will attempt to navigate to a new page, resulting in
 * a page navigation away warning
 */
public class AnchorPageUnloadFixIE extends AnchorPageUnloadFix {
    public AnchorPageUnloadFixIE() {
        super();
    }
    
    /**
     * Only clicks are cancelled, and only while the anchor still has the placeholder href. Calling
     * equals on defaultHref also copes with a null href.
     */
    @Override
    public void handleDomEvent(Event event, String defaultHref, String href) {
        // cancel the click when the href is still the default placeholder
        if (DOM.eventGetType(event) == Event.ONCLICK && defaultHref.equals(href)) {
            // Stops the browser from following the "javascript:" href, which is what raises the
            // leave-page prompt.
            DOM.eventPreventDefault(event);
        }    
    }
}
