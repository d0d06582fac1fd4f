/*
 * Bundles the icons for the theme and search settings groups as image resources, read through the
 * shared generated IMAGES instance.
 */
package com.welvitro.ccollab.webclient.admin.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface IAdminImages extends ClientBundle {

    IAdminImages IMAGES = GWT.create(IAdminImages.class);

    @Source("./themes/theme_settings_32.png") ImageResource webUIThemeSettingsIcon();
    @Source("./search/search_settings_32.png") ImageResource searchSettingsIcon();

}
