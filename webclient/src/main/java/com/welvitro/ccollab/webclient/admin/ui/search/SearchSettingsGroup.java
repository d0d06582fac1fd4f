/*
 * Registers the search settings entry in the admin settings list under a fixed id, title,
 * description and icon, and supplies its activity.
 */
package com.welvitro.ccollab.webclient.admin.ui.search;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.core.client.GWT;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.admin.SettingsGroup;
import com.welvitro.ccollab.webclient.admin.ui.IAdminImages;

public class SearchSettingsGroup extends SettingsGroup {
	
	private static String GROUP_ID = "WebUI_Search";
	private static String GROUP_TITLE = "Oracle Search";
	private static String GROUP_DESCRIPTION = "Edit Oracle Search Preferences";
	
	public SearchSettingsGroup() {
		super(GROUP_ID, GROUP_TITLE, GROUP_DESCRIPTION, IAdminImages.IMAGES.searchSettingsIcon());
	}

	@Override
	public Activity getActivity() {
		// The activity is created from a GIN injector on the first request and reused afterwards,
		// so the same instance serves every later visit to this group.
		if (activity == null) {
            CollabGinjector injector=GWT.create(CollabGinjector.class);
            activity = injector.getSearchSettingsActivity();
		}
		return activity;
	}
}
