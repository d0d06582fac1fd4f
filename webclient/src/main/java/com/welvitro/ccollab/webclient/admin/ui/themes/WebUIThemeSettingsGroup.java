/*
 * Registers the WebUI themes entry in the admin settings list under a fixed id, title, description
 * and icon, and supplies the theme list activity.
 */
package com.welvitro.ccollab.webclient.admin.ui.themes;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.core.client.GWT;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.admin.SettingsGroup;
import com.welvitro.ccollab.webclient.admin.ui.IAdminImages;

public class WebUIThemeSettingsGroup extends SettingsGroup {
	
	private static String GROUP_ID = "WebUI_Themes";
	private static String GROUP_TITLE = "WebUI Themes";
	private static String GROUP_DESCRIPTION = "Customize WebUI appearance";
	
	public WebUIThemeSettingsGroup() {
		super(GROUP_ID, GROUP_TITLE, GROUP_DESCRIPTION, IAdminImages.IMAGES.webUIThemeSettingsIcon());
	}

	@Override
	public Activity getActivity() {
		// Created through a GIN injector on the first request and cached, so later visits reuse
		// the same theme list activity.
		if (activity == null) {
            CollabGinjector injector = GWT.create(CollabGinjector.class);
            activity = injector.getWebUIThemesActivity();
		}
		return activity;
	}
}
