/*
 * Logs the current user out on the server and then moves the browser away from the web client.
 * start puts the view into the given panel. If the system globals are loaded, it takes the product
 * name and the SSO logout redirect value from them. It then calls the asynchronous logout. On
 * success the page either reloads at its own address or goes to the redirect URL. Failures go to
 * the error handler's default handling.
 */
package com.welvitro.ccollab.webclient.logout;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.http.client.UrlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.ClientSystemGlobalsProvider;
import com.welvitro.ccollab.webclient.activity.NoFlickerActivityManager;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

public class LogoutActivity extends AbstractActivity {
	private final ILogoutView view;
	private final ClientSystemGlobalsProvider systemGlobalsProvider;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final NoFlickerActivityManager activityManager;

	@Inject
	public LogoutActivity(ILogoutView view, ClientSystemGlobalsProvider systemGlobalsProvider, IUnversionedClientApiAsync api, IErrorHandler errorHandler, NoFlickerActivityManager activityManager) {
		this.view = view;
		this.systemGlobalsProvider = systemGlobalsProvider;
		this.api = api;
		this.errorHandler = errorHandler;
		this.activityManager = activityManager;
	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		// Used when globals are not loaded, so the success path takes the reload-this-page branch.
		String url = "show";

		if (systemGlobalsProvider.isInitialized()) {
			IUnversionedClientSystemGlobals systemGlobals = systemGlobalsProvider.get();
			// The configured value may itself be "show" or "hide" (case ignored), which also
			// reload locally; any other value is treated as the target URL.
			url = systemGlobals.getSSOLogoutRedirectURL();
			view.setProductName(systemGlobals.getProductPrimaryName(), systemGlobals.getProductSecondaryName());
		}

		panel.setWidget(view);

		// A final copy is needed so the anonymous callback can capture the chosen value.
		final String logoutUrl = url;
		api.logout(errorHandler.<Void> defaultError(new SuccessCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				if ("show".equalsIgnoreCase(logoutUrl) || "hide".equalsIgnoreCase(logoutUrl)) {
					UrlBuilder urlBuilder = Window.Location.createUrlBuilder();
					// Dropping the hash makes the reload start from the page's base address
					// instead of reopening the place encoded in the current hash.
					urlBuilder.setHash("");
					String url = urlBuilder.buildString();

					activityManager.stop();

					Window.Location.assign(url);
					// Assigning a URL that differs from the current one only by its fragment does
					// not load a new page, so an explicit reload forces a fresh load.
					Window.Location.reload();
				} else {
					WebClientUtils.reloadBrowser(logoutUrl);
				}
			}
		}));
	}
}
