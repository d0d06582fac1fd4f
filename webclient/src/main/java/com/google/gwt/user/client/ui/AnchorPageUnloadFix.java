package com.google.gwt.user.client.ui;

import com.google.gwt.user.client.Event;

/**
 * This class by default does nothing
 * Some browsers (Notably Internet Explorer) by default will attempt to unload
 * the page whenever href has "javascript:" in it.  As a result, we use this 
 * class to implement the correct behavior for those cases
 */
public class AnchorPageUnloadFix {
    /**
     * Default behaviour, used when GWT.create finds no replacement: the event is ignored.
     * defaultHref is the placeholder href; href is the anchor's current one.
     */
    public void handleDomEvent(Event event, String defaultHref, String href) {
        // override if you need to do something
    }    
}
