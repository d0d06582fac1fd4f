/*
 * Holds the fixed id, title, description and icon that the admin list shows for a settings group.
 * The subclass constructor gives them once and they never change; the activity field is the
 * subclass's to fill.
 */
package com.welvitro.ccollab.webclient.admin;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.resources.client.ImageResource;

/**
 * A settings group with fixed labels and icon. Subclasses create the group's activity on first
 * use and keep it in {@link #activity}.
 */
public abstract class SettingsGroup implements ISettingsGroup {

    /**
     * getId returns this as given, with no check, so a null passes straight through.
     */
    private final String id;
    private final String title;
    private final String description;
    private final ImageResource icon;

    /**
     * Null until the subclass first creates the activity.
     */
    protected Activity activity;

    protected SettingsGroup(String id, String title, String description, ImageResource icon) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ImageResource getIcon() {
        return icon;
    }
}
