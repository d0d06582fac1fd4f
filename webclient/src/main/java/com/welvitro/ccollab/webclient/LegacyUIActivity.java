/*
 * Turns a legacy UI place into an activity that, once started, sends the browser to that place's
 * page and so leaves the web client.
 */
package com.welvitro.ccollab.webclient;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;

/**
 * Leaves the web client for a page of the legacy HTML interface: starting it navigates the window
 * to the place's URL, relative to the host page.
 */
public class LegacyUIActivity extends AbstractActivity {
    private final LegacyUIPlace place;

    public LegacyUIActivity(LegacyUIPlace place) {
        this.place = place;
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        // The panel and event bus go unused, since the whole page is replaced by the new location.
        Window.Location.assign(GWT.getHostPageBaseURL() + place.getRelativeUrl());
    }
}
