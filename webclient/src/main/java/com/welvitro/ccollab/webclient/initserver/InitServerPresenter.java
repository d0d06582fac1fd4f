/*
 * Drives the setup popup shown when the server or the signed-in user is not ready. Each public
 * entry point first registers itself with the view, asks the async API why initialization is
 * missing, passes the returned reason to the view and shows it. Server setup also fetches license
 * info to prefill the licensing fields. User setup starts initialization at once and reloads the
 * page when it succeeds. The view calls back into the package-private initServer and initUser, and
 * each RPC failure is logged and passed to the error handler.
 */
package com.welvitro.ccollab.webclient.initserver;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.impl.DMLicenseInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InitServerPresenter {
	private static final Logger LOGGER = Logger.getLogger(InitServerPresenter.class.getName());
	private final InitServerView view;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;

	/**
	 * Package-private constructor filled by dependency injection; the three final collaborators
	 * are shared by every callback below.
	 */
	@Inject
	InitServerPresenter(InitServerView view, IErrorHandler errorHandler, IUnversionedClientApiAsync api)
	{
		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
	}

	/*
	 * Refreshes the view with the current reason the server is not initialized
	 */
	private void initializeServer()
	{
		// Unlike requireInitializedServer, this neither registers the presenter with the view nor
		// fetches license info; it only re-renders the reason after license codes were accepted.
		LOGGER.fine("Calling api.getWhyServerNotInitialized(...)");
		api.getWhyServerNotInitialized(new AsyncCallback<ServerNotInitializedReason>() {
			@Override
			public void onSuccess(ServerNotInitializedReason reason)
			{
				LOGGER.fine("api.getWhyServerNotInitialized(...) returned " + reason);
				view.init(reason);
				view.show();
			}

			@Override
			public void onFailure(Throwable caught)
			{
				LOGGER.log(Level.SEVERE, "api.getWhyServerNotInitialized() FAILED", caught);
				errorHandler.onError(caught);
			}
		});
	}

	public void requireInitializedUser()
	{
		view.setPresenter(this);
		api.getWhyUserNotInitialized(new AsyncCallback<UserNotInitializedReason>() {
			@Override
			public void onSuccess(final UserNotInitializedReason result)
			{
				view.init(result);
				view.show();
				// Initialization starts right away without user input; on success the browser
				// reloads so the app restarts with an initialized user.
				initUser(result, new SuccessCallback<Void>() {
					@Override
					public void onSuccess(Void noResult)
					{
						WebClientUtils.reloadBrowser();
					}
				});
			}

			@Override
			public void onFailure(Throwable caught)
			{
				LOGGER.log(Level.SEVERE, "api.getWhyUserNotInitialized() FAILED", caught);
				errorHandler.onError(caught);
			}
		});
	}

	public void requireInitializedServer()
	{
		view.setPresenter(this);
		LOGGER.fine("Calling api.getWhyServerNotInitialized(...)");
		api.getWhyServerNotInitialized(new AsyncCallback<ServerNotInitializedReason>() {
			@Override
			public void onSuccess(ServerNotInitializedReason reason)
			{
				LOGGER.fine("api.getWhyServerNotInitialized(...) returned " + reason);
				view.init(reason);

				// retrieve license infos if exist
				api.getServerLicenseInfos(new AsyncCallback<DMLicenseInfo>() {
					@Override
					public void onSuccess(DMLicenseInfo licenseInfos)
					{
						// No license info means nothing is prefilled.
						if (licenseInfos == null)
						{
							return;
						}

						// Null parts become empty strings so the view's null check, which hides
						// the fields, only applies when a caller passes null on purpose.
						String nodeIDString = (licenseInfos.getLicenseNodeID() != null) ? licenseInfos.getLicenseNodeID() : "";
						String companyKeyString = (licenseInfos.getCompanyKey() != null) ? licenseInfos.getCompanyKey() : "";

						LOGGER.fine("api.getServerLicenseInfos(...) returned, companyKey =" + companyKeyString + "code=" + nodeIDString);
						view.initLicenseInfos(nodeIDString, companyKeyString);
					}

					@Override
					public void onFailure(Throwable caught)
					{
						LOGGER.log(Level.SEVERE, "api.getServerLicenseInfos() FAILED", caught);
						errorHandler.onError(caught);
					}
				});


				// Runs as soon as the license request is sent, not after it returns, so the
				// license fields may appear after the popup is already visible.
				view.show();
			}

			@Override
			public void onFailure(Throwable caught)
			{
				LOGGER.log(Level.SEVERE, "api.getWhyServerNotInitialized() FAILED", caught);
				errorHandler.onError(caught);
			}
		});
	}

	/**
	 * Called from the view's init button; errorHandler.defaultError adapts the plain success
	 * callback into the callback the API expects.
	 */
	void initServer(SuccessCallback<Void> callback)
	{
		api.initializeServer(errorHandler.defaultError(callback));
	}

	void initUser(UserNotInitializedReason reason, SuccessCallback<Void> callback)
	{
		api.initUser(reason, errorHandler.defaultError(callback));
	}

	public void setLicenseCodes(String company, String licenseCodeList)
	{
		api.setLicenseCodes(company, licenseCodeList, new AsyncCallback<String>() {

			@Override
			public void onSuccess(String result)
			{				
				// An empty result means the codes were accepted; any other text is a message from
				// the server, shown to the user as is.
				if (!result.isEmpty())
				{
                    Window.alert(result);
				}
				else
				{
					// Refreshes the reason; passing nulls to initLicenseInfos fails the view's
					// null checks and so hides every licensing widget.
					initializeServer();
					//hide licensing fields
					view.initLicenseInfos(null, null);	
				}
			}

			@Override
			public void onFailure(Throwable caught)
			{
				LOGGER.log(Level.SEVERE, "api.setLicenseCodes() FAILED", caught);
				errorHandler.onError(caught);
			}
		});
	}

}
