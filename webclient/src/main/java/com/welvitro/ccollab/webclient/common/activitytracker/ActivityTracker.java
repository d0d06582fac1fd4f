package com.welvitro.ccollab.webclient.common.activitytracker;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class ActivityTracker implements IActivityTracker {
    private static final Logger LOGGER = Logger.getLogger(ActivityTracker.class.getName());

    /**
     * 5 * 60 * 1000 = 300000 ms, so five minutes without events counts as inactive.
     */
    private static final long MILLS_NON_ACTIVE_TRACKING = 5 * 60 * 1000;

    private long lastActivity;
    /**
     * Only the first activity is logged, because this class never sets the flag back to true.
     */
    private boolean registered = true;
    private final List<HandlerRegistration> handlers = Lists.newArrayList();

    public ActivityTracker() {
        // Starts as active, so an early check reports active while the tab is visible.
        lastActivity = new Date().getTime();
        addListeners();
    }

    private void registerActivity(String detail) {
        if (registered) {
            LOGGER.fine("User active - " + detail);
            registered = false;
        }
        lastActivity = new Date().getTime();
    }

    private final void addListeners() {
        // Listeners must be added only once.
        assert handlers.isEmpty();

        handlers.add(Window.addWindowScrollHandler(new Window.ScrollHandler() {
            @Override
            public void onWindowScroll(Window.ScrollEvent event) {
                registerActivity("window scroll");
            }
        }));

        handlers.add(Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
            @Override
            public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
                // Every previewed event refreshes the timestamp, but only mouse and key events are
                // passed on for logging.
                lastActivity = new Date().getTime();
                if ((event.getTypeInt() & (Event.MOUSEEVENTS | Event.KEYEVENTS)) != 0) {
                    registerActivity(event.getNativeEvent().getType());
                }
            }
        }));
    }

    @Override
    public boolean readAndReset() {
        // Active means an event less than 300000 ms ago and a visible tab. An event 299999 ms ago
        // counts; one 300000 ms ago does not.
        boolean wasActive = new Date().getTime() - lastActivity < MILLS_NON_ACTIVE_TRACKING;
        return wasActive && isTabActive();
    }

    /**
     * Prefixed properties are checked before the standard one. If none exists, the tab is treated
     * as visible.
     */
    private native boolean isTabActive()/*-{
        var hiddenName;

        //prefixed in older Chrome & Opera
        if (typeof document.webkitHidden !== "undefined") {
            hiddenName = "webkitHidden";
        }
        //prefixed in older Firefox
        else if (typeof document.mozHidden !== "undefined") {
            hiddenName = "mozHidden";
        }
        //prefixed in older Internet Explorer
        else if (typeof document.msHidden !== "undefined") {
            hiddenName = "msHidden";
        }
        //in Standards-based API
        else if (typeof document.hidden !== "undefined") {
            hiddenName = "hidden";
        }
        //Page Visibility API not supported
        else {
            return true;
        }

        return document[hiddenName] != true;
    }-*/;
}
