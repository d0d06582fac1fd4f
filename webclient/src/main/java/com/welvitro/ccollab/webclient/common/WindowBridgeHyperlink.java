/*
 * A GWT Hyperlink that sends clicks one of two ways. When the GWT hyperlink implementation treats
 * the event as a plain click, the history token is pushed in the current window. Otherwise a new
 * window opens on the current URL, with that token as its hash. The static onClick does this for
 * any token and click event a caller passes in; onBrowserEvent does it for this widget's own
 * token.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.impl.HyperlinkImpl;

/**
 * Non-middle-clickable hyperlink to a hash. Uses window.open instead of anchor link click.
 */
public class WindowBridgeHyperlink extends Hyperlink {
    static final private HyperlinkImpl HYPERLINK_IMPL = GWT.create(HyperlinkImpl.class);

    public WindowBridgeHyperlink() {
        super(null);
    }

    static public void onClick(String targetHistoryToken, Event event) {
        assert DOM.eventGetType(event) == Event.ONCLICK;
        // The default is cancelled before branching, so the anchor's own navigation never runs in
        // either branch.
        event.preventDefault();
        if (HYPERLINK_IMPL.handleAsClick(event)) {
            History.newItem(targetHistoryToken);
        } else {
            popup(targetHistoryToken);
        }
    }

    private static void popup(String targetHistoryToken) {
        // Only the hash is replaced; the path and query of the current location are kept, which
        // gives an absolute URL for the new window.
        String absoluteUrl = Window.Location.createUrlBuilder().setHash(targetHistoryToken).buildString();
        Window.open(absoluteUrl, "", "");
    }

    @Override
    public void onBrowserEvent(Event event) {
        // The superclass runs first and handles plain clicks itself, which is why the check below
        // returns for them and only other clicks reach popup.
        super.onBrowserEvent(event);
        if (DOM.eventGetType(event) != Event.ONCLICK) return;

        if (HYPERLINK_IMPL.handleAsClick(event)) {
            return;
        }

        popup(getTargetHistoryToken());
        // Cancelled after opening the window so the anchor does not also navigate the current
        // page.
        event.preventDefault();
    }
}
