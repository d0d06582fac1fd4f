/*
 * Mediates the debug-mode report flow between the bar view, the dialog and the debug RPC service.
 * bind hands itself to the view before adding the view to the page. A submission carries the
 * review id of the current place, and user details come from system globals when they can be read.
 * Leaving debug mode first detaches the log handler and the view. It then turns debug off on the
 * server and clears the server log, and only then calls back.
 */
package com.welvitro.ccollab.webclient.debug.submit;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApiAsync;
import com.welvitro.ccollab.webclient.ClientSystemGlobalsProvider;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.debug.DebugLogHandler;
import com.welvitro.ccollab.webclient.place.IReviewPlace;
import com.welvitro.ccollab.webclient.serverapi.IServerApiManager;

import java.util.logging.Logger;

public class SubmitErrorReportPresenter {

	private final ISubmitErrorReportView view;
	private final IUnversionedClientDebugApiAsync debugApi;
	private final IServerApiManager serverApiManager;
	private final IErrorHandler errorHandler;
	private final PlaceController placeController;
	private final DebugLogHandler logHandler;
	private final ClientSystemGlobalsProvider systemGlobalsProvider;

	@Inject
	public SubmitErrorReportPresenter(ISubmitErrorReportView view, IUnversionedClientDebugApiAsync debugApi,
			IServerApiManager serverApiManager, IErrorHandler errorHandler, PlaceController placeController,
			DebugLogHandler logHandler, ClientSystemGlobalsProvider systemGlobalsProvider) {
		this.view = view;
		this.debugApi = debugApi;
		this.serverApiManager = serverApiManager;
		this.errorHandler = errorHandler;
		this.placeController = placeController;
		this.logHandler = logHandler;
		this.systemGlobalsProvider = systemGlobalsProvider;
	}

	public void bind() {
		view.setPresenter(this);
		RootPanel.get().add(view);
	}
	
	void submit(String userName, String userEmail, boolean obfuscate, AsyncCallback<String> callback) {
		debugApi.uploadFilesAndGenerateUrlForErrorReport(userName, userEmail, getReviewId(), obfuscate, callback);
	}

	Integer getReviewId() {
        Integer reviewId = null;
		Place place = placeController.getWhere();
		if (place instanceof IReviewPlace) {
			reviewId = ((IReviewPlace) place).getReviewId();
		}
		return reviewId;
	}

	String getUserName() {
		IUnversionedClientSystemGlobals systemGlobals = null;
		// An IllegalStateException from the provider is treated as globals being unavailable, so
		// the result is null.
		try {
			systemGlobals = systemGlobalsProvider.get();
		}
		catch (IllegalStateException ignored) {
		}
		if (systemGlobals != null) {
			return systemGlobals.getSelf().getDisplayName();
		}
		return null;
	}

	String getEmail() {
		IUnversionedClientSystemGlobals systemGlobals = null;
		try {
			systemGlobals = systemGlobalsProvider.get();
		}
		catch (IllegalStateException ignored) {
		}
		if (systemGlobals != null) {
			return systemGlobals.getSelf().getEmail();
		}
		return null;
	}

	/**
	 * Same fallback as the getters above: false when globals cannot be read.
	 */
	boolean showSystemDump() {
		IUnversionedClientSystemGlobals systemGlobals = null;
		try {
			systemGlobals = systemGlobalsProvider.get();
		}
		catch (IllegalStateException ignored) {
		}
		if (systemGlobals != null) {
			return systemGlobals.showSystemDump();
		}
		return false;
	}

    /**
     * Closing first makes publish ignore new records and makes a pending upload's success callback
     * return early. The handler is then detached from the root logger and the bar is removed from
     * the page.
     */
    void stopLogging() {
		logHandler.close();
		Logger.getLogger("").removeHandler(logHandler);
		RootPanel.get().remove(view);
	}

    void disableDebugMode(final SuccessCallback<Void> callback) {
		// Logging stops before the server calls, so records made while leaving debug mode are not
		// uploaded.
		stopLogging();
        serverApiManager.setDebug(false, new SuccessCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The log is cleared only after debug is off, and the caller's callback runs
                // through the error handler's defaultError wrapper.
                debugApi.clearLog(errorHandler.defaultError(callback));
            }
        });
	}

	void getSupportEmail(AsyncCallback<String> callback) {
		debugApi.getSupportEmail(callback);
	}
}
