/*
 * Starts the web client in a fixed chain. It creates the injector, installs the uncaught-exception
 * handler and starts statistics collection. It then fetches a UI theme: the default one when no
 * user is authenticated, the user's theme otherwise. Once the theme is applied and the stylesheet
 * injected, a deferred step either runs the login flow, when the URL asks for a redirect, or loads
 * the system globals, starts the activity manager, binds the top presenter and shows the place in
 * the current history token. Static helpers store and read back the last error in local settings
 * and show an unsupported-file-type popup.
 */
package com.welvitro.ccollab.webclient;

import com.google.common.base.Strings;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.user.client.Window;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.WebUIActiveTheme;
import com.welvitro.ccollab.webclient.activity.NoFlickerActivityManager;
import com.welvitro.ccollab.webclient.authentication.AuthenticationUtils;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.LocalSettingsFactory;
import com.welvitro.ccollab.webclient.login.LoginActivity;
import com.welvitro.ccollab.webclient.place.LoginPlace;
import com.welvitro.ccollab.webclient.statistic.StatisticCollectionSystem;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Entry point of the web client.
 *
 * @see CollabGinjector
 */
public class CcollabWebclient implements EntryPoint {

    /**
     * The original/default GWT module name
     */
    public static final String MODULE_NAME = "com.welvitro.ccollab.CcollabWebclient";

    /**
     * The original/default host page URL
     */
    public static final String HOST_PAGE_URL = "ui";

    /**
     * The GWT module name for debugging
     */
    public static final String DEBUG_MODULE_NAME = "com.welvitro.ccollab.CcollabWebclientDebug";

    /**
     * The host page URL for debugging
     */
    public static final String HOST_PAGE_DEBUG_URL = "uiDebug";

    private static final Logger LOGGER = Logger.getLogger(CcollabWebclient.class.getName());
    /**
     * Computed once at class load by comparing the running module name with the debug module name.
     */
    private static final boolean DEBUG_MODE = DEBUG_MODULE_NAME.equals(GWT.getModuleName());

    /**
     * Set in onModuleLoad; null until then.
     */
    private static CollabGinjector injectorOnlyForDebugEntryPoint;
    public static CollabGinjector getInjectorForDebugEntryPoint() {
        return injectorOnlyForDebugEntryPoint;
    }
    public static boolean isDebugMode() {
        return DEBUG_MODE;
    }

    private static final String LAST_ERROR_MSG = "lastErrorMsg";
    private static final String LAST_ERROR_MILLIS = "lastErrorMillis";
    /**
     * Stores the error's string form and the current time; a null argument clears both, with -1 as
     * the "no time" value. Any failure is swallowed, so error-reporting paths can call this
     * without risk of a further exception.
     */
    public static void saveLastError(Throwable err) {
        try {
            ILocalSettings localSettings = LocalSettingsFactory.INSTANCE.getLocalSettings(CcollabWebclient.class);
            if (err != null) {
                // Concatenation uses the error's toString, so the stored message is never a null
                // reference.
                localSettings.save(LAST_ERROR_MSG, "" + err);
                localSettings.save(LAST_ERROR_MILLIS, System.currentTimeMillis());
            } else {
                localSettings.save(LAST_ERROR_MSG, (String) null);
                localSettings.save(LAST_ERROR_MILLIS, -1L);
            }
        } catch (Throwable e) {
            // Ignored: failing to save the last error is not fatal
        }
    }
    /**
     * Shows a popup whose title reads, for example, "PDF is not supported For P" when fileType is
     * "PDF" and productKey is "P".
     */
    public static void showSupportMessageForVersion(String productKey, String fileType) {
        String message = "We're sorry, " + productKey + " does not support reviews of " + fileType + " files; however, " +
                "the Enterprise edition does. If you would like to speak with our sales team about a trial upgrade, please send an email to " +
                "sales@company.example.";
        PopupErrorHandler.popupError(fileType+" is not supported For "+ productKey, message, null);
    }

    /**
     * Reverses saveLastError. It returns null when no message is stored or loading fails, and
     * otherwise returns a SEVERE record whose time is -1 if none was saved.
     */
    public static LogRecord getLastError() {
        try {
            ILocalSettings localSettings = LocalSettingsFactory.INSTANCE.getLocalSettings(CcollabWebclient.class);
            String msg = localSettings.load(LAST_ERROR_MSG);
            long ms = localSettings.load(LAST_ERROR_MILLIS, -1L);
            if (msg == null) {
                return null;
            }
            LogRecord err = new LogRecord(Level.SEVERE, msg);
            err.setMillis(ms);
            return err;
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * This is the entry point method.
     */
    @Override
    public void onModuleLoad() {
        // Every later step takes its services from this injector, so it is created first.
        final CollabGinjector injector = GWT.create(CollabGinjector.class);
        injectorOnlyForDebugEntryPoint = injector;
        // Installed before any async work starts, so failures in the steps below reach this
        // handler.
        WebClientUtils.setUncaughtExceptionHandler(injector.getUncaughtExceptionHandler());

        StatisticCollectionSystem.initialize();

        // Startup continues only through the theme callbacks; nothing else runs after this call.
        initThemes(injector);
    }

    private void initThemes(final CollabGinjector injector) {
        IUnversionedClientApiAsync api = injector.getApi();
        IErrorHandler errorHandler = injector.getCallbackFactory();
        // In both branches a failed theme request goes to the default error handler, and the UI is
        // then never initialized.
        if (!AuthenticationUtils.isUserAuthenticated()) {
            api.getDefaultWebUITheme(errorHandler.defaultError(
                new SuccessCallback<IWebUITheme>() {
                    @Override
                    public void onSuccess(IWebUITheme result) {
                        assignWebUITheme(injector, result);
                    }
                }));
        } else {
            api.getWebUITheme(errorHandler.defaultError(
                new SuccessCallback<IWebUITheme>() {
                    @Override
                    public void onSuccess(IWebUITheme result) {
                        assignWebUITheme(injector, result);
                    }
                }));
        }
    }

    private void assignWebUITheme(CollabGinjector injector, IWebUITheme webUITheme) {
        WebUIActiveTheme.assign(webUITheme);
        IWebclientResources resources = GWT.create(IWebclientResources.class);
        IWebclientStyle webclientStyle = resources.style();
        // The UI is started only after the stylesheet is injected.
        webclientStyle.ensureInjected();
        initUI(injector);
    }

    private void initUI(final CollabGinjector injector) {
        // Deferred, so the UI work runs after the current browser event has finished.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                String browserUrl = Window.Location.getHref();
                LoginPlace.Tokenizer loginPlaceTokenizer = new LoginPlace.Tokenizer();
                // Parses the full browser URL with the login tokenizer. A non-empty redirect
                // target runs only the login flow, and the activity manager and history handling
                // are not started on that path.
                LoginPlace loginPlace = loginPlaceTokenizer.getPlace(browserUrl);
                String redirectTo = loginPlace.getRedirectTo();
                if (!Strings.isNullOrEmpty(redirectTo)) {
                    LoginActivity loginActivity = injector.getLoginActivity();
                    loginActivity.setLoginPlace(loginPlace);
                    loginActivity.requireLogin();
                } else {
                    injector.getApi().getClientSystemGlobals(injector.getCallbackFactory().defaultError(new SuccessCallback<IUnversionedClientSystemGlobals>() {
                        @Override
                        public void onSuccess(IUnversionedClientSystemGlobals systemGlobals) {
                            // Stored before the activity manager and presenter run, since the
                            // provider's get() throws until this is set.
                            injector.getClientSystemGlobalsProvider().set(systemGlobals);
                            NoFlickerActivityManager activityManager = injector.getActivityManager();
                            activityManager.start();
                            PlaceHistoryHandler historyHandler = injector.getHistoryHandler();
                            injector.getTopPresenter().bind();
                            // Called last, after the manager is started and the top presenter is
                            // bound, so the first place's activity has a running manager and a
                            // bound presenter.
                            historyHandler.handleCurrentHistory();
                        }
                    }));
                }
            }
        });
    }
}
