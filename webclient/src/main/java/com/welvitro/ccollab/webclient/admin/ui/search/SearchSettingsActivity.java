/*
 * Drives the search settings screen. On start it fetches the current settings asynchronously and,
 * once they arrive, places the view into the panel and fills it. Leaving the page is held up with
 * a warning while the view reports unapplied changes. Applying settings forwards them to the same
 * API, and fetch errors go through the error handler's default handling.
 */
package com.welvitro.ccollab.webclient.admin.ui.search;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

public class SearchSettingsActivity extends AbstractActivity implements ISearchSettingsActivity {
	
	private static final String WARNING_UNSAVED_CHANGES = "Search settings.\nSome changes are not applied.\nDo you want to leave the page?";
	
	private final ISearchSettingsView view;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	
	@Inject
	public SearchSettingsActivity(ISearchSettingsView view, IUnversionedClientApiAsync api, IErrorHandler errorHandler) {
		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
	}
	
	@Override
	public void start(final AcceptsOneWidget panel, EventBus eventBus) {
		api.getSearchSettings(errorHandler.defaultError(new SuccessCallback<SearchSettings>(){
			@Override
			public void onSuccess(SearchSettings result) {
				// The view is attached only inside the success callback, so a failed fetch never
				// shows an empty form.
				panel.setWidget(view);		
				view.setSearchSettings(result);
			}
		}));
		// Set right away rather than in the callback, so the view already has its activity when
		// the settings arrive.
		view.setActivity(this);			
	}
	
	@Override
	public String mayStop() {
		// A non-null message makes the activity framework ask the user to confirm leaving; null
		// lets navigation proceed without a prompt.
		return view.hasChangedSearchSettings() ? WARNING_UNSAVED_CHANGES : null;
	}

	@Override
	public void applySearchSettings(SearchSettings searchSettings, AsyncCallback<Void> asyncCallback) {
		// A null argument is dropped and the callback is never invoked, so a caller waiting on it
		// gets no answer.
		if (searchSettings != null) {
			api.applySearchSettings(searchSettings, asyncCallback);
		}
	}

}
