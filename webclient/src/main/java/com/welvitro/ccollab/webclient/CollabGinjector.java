/*
 * Declares what the entry point can take from the injector built from the five listed modules. GIN
 * generates the implementation when the client is compiled, so every returned type must be bound
 * in, or constructible from, those modules, or the compile fails. Each getter follows its
 * binding's scope: singletons come back as the same object on every call, unscoped types as a new
 * one.
 */
package com.welvitro.ccollab.webclient;

import com.google.gwt.core.client.GWT;
import com.google.gwt.inject.client.GinModules;
import com.google.gwt.inject.client.Ginjector;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.activity.NoFlickerActivityManager;
import com.welvitro.ccollab.webclient.admin.AdminGinModule;
import com.welvitro.ccollab.webclient.admin.ui.AdminActivity;
import com.welvitro.ccollab.webclient.admin.ui.search.ISearchSettingsActivity;
import com.welvitro.ccollab.webclient.admin.ui.themes.IWebUIThemeActivity;
import com.welvitro.ccollab.webclient.admin.ui.themes.IWebUIThemesActivity;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.dashboard.DashboardActivity;
import com.welvitro.ccollab.webclient.login.LoginActivity;
import com.welvitro.ccollab.webclient.logout.LogoutActivity;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileActivity;
import com.welvitro.ccollab.webclient.reviewfile.ReviewFileGinModule;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryGinModule;
import com.welvitro.ccollab.webclient.reviewsummary.header.HeaderGinModule;
import com.welvitro.ccollab.webclient.serverapi.IServerApiManager;
import com.welvitro.ccollab.webclient.starterPage.StarterPageActivity;
import com.welvitro.ccollab.webclient.top.TopPresenter;

/**
 * The injector of the web client. The entry point creates it; the singletons it hands out are
 * shared by everything created through it.
 */
@GinModules({CollabGinModule.class, AdminGinModule.class, ReviewSummaryGinModule.class, HeaderGinModule.class, ReviewFileGinModule.class})
public interface CollabGinjector extends Ginjector {

    // Returns the same object as getServerApiManager, since both resolve to the singleton
    // generated server API.
    IUnversionedClientApiAsync getApi();

    IServerApiManager getServerApiManager();

    /**
     * The error handler that callbacks report failures to.
     */
    IErrorHandler getCallbackFactory();

    ClientSystemGlobalsProvider getClientSystemGlobalsProvider();

    // The singleton DefaultUncaughtExceptionHandler bound in CollabGinModule.
    GWT.UncaughtExceptionHandler getUncaughtExceptionHandler();

    PlaceController getPlaceController();

    // Comes back already registered with the place controller and the bus by its provider, with
    // the dashboard as the default place.
    PlaceHistoryHandler getHistoryHandler();

    // A singleton whose display is the same TopPresenter that getTopPresenter returns.
    NoFlickerActivityManager getActivityManager();

    TopPresenter getTopPresenter();

    LoginActivity getLoginActivity();

    LogoutActivity getLogoutActivity();

    DashboardActivity getDashboardActivity();

    StarterPageActivity getStarterPageActivity();

    AdminActivity getAdminActivity();

    ISearchSettingsActivity getSearchSettingsActivity();

    IWebUIThemesActivity getWebUIThemesActivity();

    IWebUIThemeActivity getWebUIThemeActivity();

    // Factories rather than activities: these activities are created through the factory methods,
    // whose @Assisted arguments come from the caller.
    ReviewSummaryActivity.IReviewSummaryActivityFactory getReviewSummaryActivityFactory();

    ReviewFileActivity.IReviewFileActivityFactory getReviewFileActivityFactory();
}
