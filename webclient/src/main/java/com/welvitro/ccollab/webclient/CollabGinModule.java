/*
 * Tells GIN which class serves each interface of the client, which objects live once per injector,
 * and which factories build objects that need arguments known only at run time. Types bound with
 * in(Singleton.class) or made by a @Singleton method are built once and shared by every class that
 * injects them, so the event bus, place controller, activity manager and top presenter are one
 * object each. Plain bindings and unscoped @Provides methods run again on each injection. Provider
 * methods get their parameters from the same bindings, so their order in the file does not matter,
 * only that each type they need is bound somewhere among the injector's modules.
 */
package com.welvitro.ccollab.webclient;

import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.inject.client.AbstractGinModule;
import com.google.gwt.inject.client.assistedinject.GinFactoryModuleBuilder;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.activity.NoFlickerActivityManager;
import com.welvitro.ccollab.webclient.admin.ISettingsManager;
import com.welvitro.ccollab.webclient.admin.SettingsManager;
import com.welvitro.ccollab.webclient.admin.ui.AdminViewImpl;
import com.welvitro.ccollab.webclient.admin.ui.IAdminView;
import com.welvitro.ccollab.webclient.common.activitytracker.ActivityTracker;
import com.welvitro.ccollab.webclient.common.activitytracker.IActivityTracker;
import com.welvitro.ccollab.webclient.common.convo.convodefectlog.ConvoDefectLogActivity;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormActivity;
import com.welvitro.ccollab.webclient.common.convo.convolog.ConvoLogActivity;
import com.welvitro.ccollab.webclient.common.defect.DefectPresenter;
import com.welvitro.ccollab.webclient.common.defect.DefectViewImpl;
import com.welvitro.ccollab.webclient.common.defect.IDefectView;
import com.welvitro.ccollab.webclient.common.defect.edit.DefectEditPresenter;
import com.welvitro.ccollab.webclient.common.defect.edit.DefectEditViewImpl;
import com.welvitro.ccollab.webclient.common.defect.edit.IDefectEditView;
import com.welvitro.ccollab.webclient.common.defect.form.DefectFormPresenter;
import com.welvitro.ccollab.webclient.common.errorhandler.DefaultUncaughtExceptionHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.HtmlLinkifier;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.progress.IsProgressIndicator;
import com.welvitro.ccollab.webclient.common.refresh.ModelRefreshManager;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.common.settings.LocalSettingsFactory;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.common.timer.TimerFactoryImpl;
import com.welvitro.ccollab.webclient.dashboard.DashboardViewImpl;
import com.welvitro.ccollab.webclient.dashboard.IDashboardView;
import com.welvitro.ccollab.webclient.dashboard.actionitems.IActionItemsView;
import com.welvitro.ccollab.webclient.dashboard.header.IHeaderView;
import com.welvitro.ccollab.webclient.debug.submit.ISubmitErrorReportView;
import com.welvitro.ccollab.webclient.debug.submit.SubmitErrorReportViewImpl;
import com.welvitro.ccollab.webclient.initserver.InitServerView;
import com.welvitro.ccollab.webclient.initserver.InitServerViewImpl;
import com.welvitro.ccollab.webclient.login.ILoginView;
import com.welvitro.ccollab.webclient.login.LoginActivity;
import com.welvitro.ccollab.webclient.login.LoginViewImpl;
import com.welvitro.ccollab.webclient.logout.ILogoutView;
import com.welvitro.ccollab.webclient.logout.LogoutViewImpl;
import com.welvitro.ccollab.webclient.place.DashboardPlace;
import com.welvitro.ccollab.webclient.serverapi.IServerApiManager;
import com.welvitro.ccollab.webclient.serverapi.InternalGeneratedServerApi;
import com.welvitro.ccollab.webclient.starterPage.IStarterPageView;
import com.welvitro.ccollab.webclient.starterPage.StarterPageViewImpl;
import com.welvitro.ccollab.webclient.top.ITopView;
import com.welvitro.ccollab.webclient.top.TopPresenter;
import com.welvitro.ccollab.webclient.top.TopViewImpl;

/**
 * The root bindings of the web client: the server API, the event bus and places, the error
 * handling, the shared services and the views of the top-level screens. Pages whose views are
 * shown once at a time (top, dashboard, admin) keep one view; dialogs and per-item views get a
 * new one each time.
 */
public class CollabGinModule extends AbstractGinModule {

    /**
     * The bindings take effect together when the injector is built; binding one type twice is an
     * error, so a type bound here must not be bound again in the injector's other modules.
     */
    @Override
    protected void configure() {
        // One generated server API serves both as the RPC interface and as its manager.
        bind(InternalGeneratedServerApi.class).in(Singleton.class);
        // A linked binding to the singleton class, so injecting the interface gives that same
        // single instance rather than a second server API; provideServerApiManager below receives
        // it as well.
        bind(IUnversionedClientApiAsync.class).to(InternalGeneratedServerApi.class);

        // One SimpleEventBus for the whole client; the place controller, history handler and
        // activity manager below all take it as a parameter, so their events meet on this bus.
        bind(EventBus.class).to(SimpleEventBus.class).in(Singleton.class);
        // Unscoped: each injection of ActivityMapper builds a new AppActivityMapper, and the
        // singleton activity manager keeps the one it got when it was built.
        bind(ActivityMapper.class).to(AppActivityMapper.class);
        // A singleton, so the provider read by provideSystemGlobals is the same object the
        // injector hands out through getClientSystemGlobalsProvider.
        bind(ClientSystemGlobalsProvider.class).in(Singleton.class);

        // Both handlers are singletons, so the handler the injector returns is the very one every
        // injected class reports to.
        bind(IErrorHandler.class).to(PopupErrorHandler.class).in(Singleton.class);
        bind(GWT.UncaughtExceptionHandler.class).to(DefaultUncaughtExceptionHandler.class).in(Singleton.class);

        bind(ITimerFactory.class).to(TimerFactoryImpl.class).in(Singleton.class);
        bind(IActivityTracker.class).to(ActivityTracker.class).in(Singleton.class);
        bind(ISettingsManager.class).to(SettingsManager.class).in(Singleton.class);
        // The activity manager takes TopPresenter as its display and the injector also hands it
        // out, so both must get this one instance.
        bind(TopPresenter.class).in(Singleton.class);

        // Views of top-level screens are singletons: each showing of the screen reuses the same
        // view, which keeps whatever state it had from the last time.
        bind(ITopView.class).to(TopViewImpl.class).in(Singleton.class);
        bind(IDashboardView.class).to(DashboardViewImpl.class).in(Singleton.class);
        bind(IAdminView.class).to(AdminViewImpl.class).in(Singleton.class);
        // These views are unscoped, so every injection, and thus every activity or presenter
        // taking one, gets a fresh instance.
        bind(ILoginView.class).to(LoginViewImpl.class);
        bind(ILogoutView.class).to(LogoutViewImpl.class);
        bind(IStarterPageView.class).to(StarterPageViewImpl.class);
        bind(InitServerView.class).to(InitServerViewImpl.class);
        bind(ISubmitErrorReportView.class).to(SubmitErrorReportViewImpl.class);
        bind(IDefectView.class).to(DefectViewImpl.class);
        bind(IDefectEditView.class).to(DefectEditViewImpl.class);

        // Each line generates an implementation of the named factory interface; its methods create
        // the class, taking parameters marked @Assisted from the call and all others from this
        // injector.
        install(new GinFactoryModuleBuilder().build(LoginActivity.ILoginActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(ConvoFormActivity.IConvoFormActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(ConvoLogActivity.IConvoLogActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(ConvoDefectLogActivity.IConvoDefectLogActivityFactory.class));
        install(new GinFactoryModuleBuilder().build(DefectPresenter.IDefectPresenterFactory.class));
        install(new GinFactoryModuleBuilder().build(DefectEditPresenter.IDefectEditPresenterFactory.class));
        install(new GinFactoryModuleBuilder().build(DefectFormPresenter.IDefectFormPresenterFactory.class));
        // A generic factory needs a TypeLiteral because a class literal cannot carry the type
        // argument; each type argument is its own binding, so the three element types get three
        // separate factories.
        install(new GinFactoryModuleBuilder().build(
                new TypeLiteral<ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewSummary>>() {
                }));
        install(new GinFactoryModuleBuilder().build(
                new TypeLiteral<ModelRefreshManager.IModelRefreshManagerFactory<DMUnversionedReviewFile>>() {
                }));
        install(new GinFactoryModuleBuilder().build(
                new TypeLiteral<ModelRefreshManager.IModelRefreshManagerFactory<IDashboardData>>() {
                }));
    }

    /**
     * Unscoped, but its parameter is the singleton server API, so every IServerApiManager injected
     * is that same object; the cast throws ClassCastException at injection if the object does not
     * implement the interface.
     */
    @Provides
    IServerApiManager provideServerApiManager(InternalGeneratedServerApi api) {
        // The generated implementation extends AbstractServerApiImpl, which is the manager.
        return (IServerApiManager) api;
    }

    /**
     * Only valid once the entry point has loaded the globals.
     */
    @Provides
    IUnversionedClientSystemGlobals provideSystemGlobals(ClientSystemGlobalsProvider provider) {
        // Without @Singleton this runs on every injection and returns whatever the shared provider
        // holds at that moment; an object injected earlier keeps the value it got then.
        return provider.get();
    }

    @Provides
    Scheduler provideScheduler() {
        // Binding the GWT scheduler lets classes take it as a parameter, as the linkifier provider
        // below does; Scheduler.get() returns the same shared scheduler on every call.
        return Scheduler.get();
    }

    @Provides
    ILocalSettingsFactory provideLocalSettingsFactory() {
        // Unscoped, yet always the same object, since the method returns the static instance.
        return LocalSettingsFactory.INSTANCE;
    }

    /**
     * A singleton, so the activity manager and every other class taking IHtmlLinkifier share one
     * linkifier.
     */
    @Provides
    @Singleton
    IHtmlLinkifier provideLinkifier(Scheduler scheduler, IMetrics metrics) {
        // Texts whose context is no longer active are dropped as the linkifier goes.
        return new HtmlLinkifier(scheduler, true, metrics);
    }

    @Provides
    @Singleton
    PlaceController providePlaceController(EventBus eventBus) {
        // Built on the singleton bus, so place changes are announced on the bus the rest of the
        // client listens to.
        return new PlaceController(eventBus);
    }

    /**
     * An empty history token shows the dashboard.
     */
    @Provides
    @Singleton
    PlaceHistoryHandler provideHistoryHandler(AppPlaceHistoryMapper mapper, PlaceController placeController, EventBus eventBus) {
        // Registration happens inside the provider, and as a singleton the handler is built and
        // registered with the one place controller and bus only once.
        PlaceHistoryHandler historyHandler = new PlaceHistoryHandler(mapper);
        historyHandler.register(placeController, eventBus, DashboardPlace.INSTANCE);
        return historyHandler;
    }

    /**
     * The dashboard's sections are parts of the one dashboard view.
     */
    @Provides
    IActionItemsView provideActionItemsView(IDashboardView dashboardView) {
        // Unscoped, but it asks the singleton dashboard view each time, so every injection gets
        // whatever that one view returns.
        return dashboardView.getActionItems();
    }

    @Provides
    IHeaderView provideDashboardHeaderView(IDashboardView dashboardView) {
        return dashboardView.getHeader();
    }

    /**
     * The activities are shown in the top presenter's content area.
     */
    @Provides
    @Singleton
    NoFlickerActivityManager provideActivityManager(ActivityMapper mapper, EventBus eventBus, TopPresenter display,
            IHtmlLinkifier linkifier, IsProgressIndicator progressIndicator, ITimerFactory timerFactory) {
        // The debug flag is read once, when the singleton manager is built; the shared linkifier,
        // progress indicator and timer factory are passed straight through.
        return new NoFlickerActivityManager(mapper, eventBus, display, linkifier, progressIndicator, timerFactory,
                CcollabWebclient.isDebugMode());
    }
}
