/*
 * Describes one admin settings entry: its id, display text, icon and the activity that renders its
 * content.
 */
package com.welvitro.ccollab.webclient.admin;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.resources.client.ImageResource;

public interface ISettingsGroup {

    String getId();
    String getTitle();
    String getDescription();

    ImageResource getIcon();
    Activity getActivity();

}
