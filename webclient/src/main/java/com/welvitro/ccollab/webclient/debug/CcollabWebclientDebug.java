/*
 * Starts debug mode on the client. A handler added to the root logger uploads records through the
 * debug RPC service. Any error saved before entry is replayed into it, browser facts are logged,
 * and the submit-report bar is shown. Browser-side trace events reach the same log through a
 * global JavaScript function that forwards to logEvent. The server is switched to debug mode only
 * after that function exists, and the presenter built last can later close the handler and leave
 * debug mode.
 */
package com.welvitro.ccollab.webclient.debug;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window.Navigator;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApi;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApiAsync;
import com.welvitro.ccollab.webclient.CcollabWebclient;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.common.async.NoopSuccessCallback;
import com.welvitro.ccollab.webclient.debug.submit.ISubmitErrorReportView;
import com.welvitro.ccollab.webclient.debug.submit.SubmitErrorReportPresenter;
import com.welvitro.ccollab.webclient.debug.submit.SubmitErrorReportViewImpl;
import com.welvitro.ccollab.webclient.serverapi.ExtensibleRpcRequestBuilder;
import com.welvitro.ccollab.webclient.serverapi.IServerApiManager;
import com.welvitro.ccollab.webclient.serverapi.WindowIdRequestBuilderWrapper;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CcollabWebclientDebug implements EntryPoint {

	private static final Logger LOGGER = Logger.getLogger(CcollabWebclientDebug.class.getName());

	@Override
	public void onModuleLoad() {
		CollabGinjector injector = CcollabWebclient.getInjectorForDebugEntryPoint();

		// The request builder is set before any call goes out, so every upload through this proxy,
		// including the handler's, uses the wrapped builder.
		IUnversionedClientDebugApiAsync debugApi = GWT.create(IUnversionedClientDebugApi.class);
		((ServiceDefTarget)debugApi).setRpcRequestBuilder(new WindowIdRequestBuilderWrapper(new ExtensibleRpcRequestBuilder()));
		
		IServerApiManager serverApiManager = injector.getServerApiManager();
		
        final DebugLogHandler logHandler = new DebugLogHandler(debugApi, injector.getCallbackFactory(), serverApiManager);
		// Added to the root logger so records from every logger reach the upload queue. It must
		// come before the replay of the last error and the info lines below, or those would not be
		// uploaded.
		Logger.getLogger("").addHandler(logHandler);

		LogRecord lastError = CcollabWebclient.getLastError();
		if (lastError != null) {
			// Cleared before logging so the saved error is replayed only once.
			CcollabWebclient.saveLastError(null);
			// Renamed to this class's logger and prefixed, so the replayed record shows it came
			// from before debug mode.
			lastError.setLoggerName(LOGGER.getName());
            lastError.setMessage("Last error captured before entering debug mode: \n" + lastError.getMessage());
            LOGGER.log(lastError);
		}

		registerCollectorFunction();

		// now that the collector function is registered, tell the server to enter debug mode
		serverApiManager.setDebug(true, NoopSuccessCallback.<Void>getInstance());

		LOGGER.info("navigator.appCodeName = " + Navigator.getAppCodeName());
		LOGGER.info("navigator.appName = " + Navigator.getAppName());
		LOGGER.info("navigator.appVersion = " + Navigator.getAppVersion());
		LOGGER.info("navigator.platform = " + Navigator.getPlatform());
		LOGGER.info("navigator.userAgent = " + Navigator.getUserAgent());
		LOGGER.info("cookies enabled = " + Navigator.isCookieEnabled());
		final boolean java = Navigator.isJavaEnabled();
		LOGGER.info("java enabled = " + java);

		// show the submit report dialog at the end
		final ISubmitErrorReportView submitErrorReportView = new SubmitErrorReportViewImpl();
		SubmitErrorReportPresenter submitErrorReportPresenter = new SubmitErrorReportPresenter(
				submitErrorReportView, debugApi, serverApiManager, injector.getCallbackFactory(), injector.getPlaceController(),
				logHandler, injector.getClientSystemGlobalsProvider());
		submitErrorReportPresenter.bind();
	}

	/**
	 * Publishes window.__ccDebugAlert, which calls logEvent with subsystem, application, level,
	 * text and time. $entry routes any exception thrown inside through GWT's uncaught exception
	 * handling.
	 */
	static final native void registerCollectorFunction()
	/*-{
		$wnd.__ccDebugAlert = $entry(@com.welvitro.ccollab.webclient.debug.CcollabWebclientDebug::logEvent(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;D));
	}-*/;

	private static void logEvent(String subsystem, String application, String level, String text, double time) {
		// For rpc events the text names the proxy method, and that name replaces the application
		// part of the logger name.
		if ("rpc".equals(subsystem)) {
			// Skips the debug service's own log call; otherwise each upload would add a trace
			// record that needs another upload.
			if ("IUnversionedClientDebugApi_Proxy.log".equals(text))
				return;
			application = text.replace('.', '_'); // IReviewApi_Proxy.getSystemGlobals => IReviewApi_Proxy_getSystemGlobals
		}
		// The Level is always FINEST; the level argument becomes the record's message.
		LogRecord logEntry = new LogRecord(Level.FINEST, level);
		// For example, subsystem rpc with text IReviewApi_Proxy.getSystemGlobals gives a logger
		// name ending in .trace.rpc.IReviewApi_Proxy_getSystemGlobals.
		logEntry.setLoggerName(LOGGER.getName() + ".trace." + subsystem + "." + application);
		// The JavaScript time arrives as a double, and longValue drops any fraction, so 1500.7
		// becomes 1500 millis.
		logEntry.setMillis(((Double)time).longValue());
		LOGGER.log(logEntry);
	}
}
