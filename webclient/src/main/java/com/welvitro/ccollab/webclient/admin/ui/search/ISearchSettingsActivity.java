/*
 * Activity contract the search settings view uses to apply edited search settings, with completion
 * or failure reported through the given callback.
 */
package com.welvitro.ccollab.webclient.admin.ui.search;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.search.SearchSettings;

public interface ISearchSettingsActivity extends Activity {
	public void applySearchSettings(SearchSettings searchSettings, AsyncCallback<Void> asyncCallback);
}
