/*
 * Shows a popup when a NoLicenseAvailableException is reported and lets the user log out from it.
 * bind registers this presenter with the view, fills in the product name when it can, sets the
 * exception message and shows the popup. The view's logout link calls logout, which starts a
 * LogoutActivity inside the popup's own panel, so the logout screen replaces the message.
 */
package com.welvitro.ccollab.webclient.nolicense;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.ClientSystemGlobalsProvider;
import com.welvitro.ccollab.webclient.logout.LogoutActivity;

import java.util.logging.Logger;

public class NoLicensePresenter {
	private static final Logger LOGGER = Logger.getLogger(NoLicensePresenter.class.getName());

	private final INoLicenseView view;
	private final ClientSystemGlobalsProvider systemGlobalsProvider;
	private final Provider<LogoutActivity> logoutActivityProvider;
	private final EventBus eventBus;

	@Inject
	NoLicensePresenter(INoLicenseView view, ClientSystemGlobalsProvider systemGlobalsProvider, Provider<LogoutActivity> logoutActivityProvider, EventBus eventBus) {
		this.view = view;
		this.systemGlobalsProvider = systemGlobalsProvider;
		this.logoutActivityProvider = logoutActivityProvider;
		this.eventBus = eventBus;
	}

	public void bind(NoLicenseAvailableException exception) {
		view.setPresenter(this);
		// The globals may not be loaded yet; any throwable from them is only logged, and the popup
		// is still shown without a product name.
		try {
			IUnversionedClientSystemGlobals systemGlobals = systemGlobalsProvider.get();
			view.setProductName(systemGlobals.getProductPrimaryName(), systemGlobals.getProductSecondaryName());
		} catch (Throwable throwable) {
			LOGGER.warning("'No license' presenter invoked before system globals loaded - don't know product name");
		}
		// The exception text is inserted as HTML markup rather than escaped text.
		view.setMessage(new SafeHtmlBuilder().appendHtmlConstant(exception.getMessage()).toSafeHtml());
		view.show();
	}

	void logout() {
		// The popup panel holds one widget, so starting the activity there swaps this view for the
		// logout view.
		logoutActivityProvider.get().start(view.getPopupPanel(), eventBus);
	}
}
