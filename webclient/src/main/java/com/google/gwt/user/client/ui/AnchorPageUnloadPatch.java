package com.google.gwt.user.client.ui;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.Event;

/**
 * Class designed to fix Anchor links on certain IE browsers
 * which will attempt to navigate to a page if it finds "javascript:" 
 * in the href of the anchor
 */
public abstract class AnchorPageUnloadPatch extends AnchorEnablementFix {
    private static final String DEFAULT_HREF = "javascript:;";
    private final AnchorPageUnloadFix pageUnloadFix;
    
    public abstract String getHref();
    
    public AnchorPageUnloadPatch() {
        // GWT.create lets a deferred-binding rule supply a browser-specific subclass. Without such
        // a rule this is the no-op base class.
        pageUnloadFix = (AnchorPageUnloadFix) GWT.create(AnchorPageUnloadFix.class);
    }
    
    @Override
    public void onBrowserEvent(Event event) {
        // This runs even when the superclass has dropped the event for a disabled anchor. The
        // unload fix can therefore still cancel navigation on disabled clicks.
        super.onBrowserEvent(event);
        
        pageUnloadFix.handleDomEvent(event, DEFAULT_HREF, getHref());
    }
}
