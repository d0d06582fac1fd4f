/*
 * Drives the dashboard screen: it fills the view from several server requests and keeps it current
 * through a refresh manager. start binds the view, asks once for dashboard data and only after
 * that answer arrives starts the refresh manager, which then reruns refreshRunnable every
 * REFRESH_INTERVAL_MS. Each run issues four requests whose answers update the action items,
 * header, news box, fun fact and an injected script independently and in any order. The manager
 * also holds the latest dashboard model, which the action items presenter reads after bind, and
 * refreshMemento carries a fun-fact value from one run to the next. onStop clears the presenter,
 * unbinds the action items and stops the manager.
 */
package com.welvitro.ccollab.webclient.dashboard;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IFunFactData;
import com.welvitro.ccollab.datamodel.client.unversioned.INewsData;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.activitytracker.IActivityTracker;
import com.welvitro.ccollab.webclient.common.async.AsyncRunnable;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.ModelRefreshManager;
import com.welvitro.ccollab.webclient.dashboard.actionitems.ActionItemsPresenter;
import com.welvitro.ccollab.webclient.dashboard.header.HeaderActivity;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @brief Activity for the dash view.
 */
public class DashboardActivity extends AbstractActivity implements IDashboardView.Presenter
{
	private static final Logger LOGGER=Logger.getLogger(DashboardActivity.class.getName());
	final static String TRACE_SUBSYSTEM="Dashboard";
	final static String TRACE_REFRESH_EVENT_GROUP="refresh";

	/**
	 * 5 * 60 * 1000 = 300000 milliseconds between automatic refreshes.
	 */
	public static final int REFRESH_INTERVAL_MS=5*60*1000; // 5 minutes


	private final IDashboardView view;
	private final IUnversionedClientSystemGlobals systemGlobals;
	private final IUnversionedClientApiAsync api;
	private final IActivityTracker activityTracker;
	private final IMetrics metrics;
	private final ActionItemsPresenter actionItemsPresenter;
	private final HeaderActivity headerActivity;

	/**
	 * The anonymous class is created before the constructor body runs, but it reads api, metrics
	 * and refreshManager only inside run, by which time the constructor has assigned them, so
	 * passing it to the factory in the constructor works.
	 */
	private final AsyncRunnable<Boolean> refreshRunnable=new AsyncRunnable<Boolean>()
	{
		@Override
		public void run(final AsyncCallback<Boolean> callback)
		{
			metrics.trace(TRACE_SUBSYSTEM,TRACE_REFRESH_EVENT_GROUP,"start");

			// Calls readAndReset each time, so this refresh sends only the activity recorded since
			// the previous request; the second argument is true here and false in the first
			// request made by start.
			api.getDashboardData(activityTracker.readAndReset(),true,refreshManager.ifActive(new AsyncCallback<IDashboardData>()
			{
				@Override
				public void onSuccess(IDashboardData data)
				{
					setDashboardData(data);
					// Each of the three requests wrapped with ifActive reports success to the same
					// callback, so one run can call onSuccess up to three times.
					callback.onSuccess(true);
				}

				@Override
				public void onFailure(Throwable caught)
				{
					callback.onFailure(caught);
				}
			}));

			api.getNewsData(refreshManager.ifActive(new AsyncCallback<INewsData>()
			{
				@Override
				public void onSuccess(final INewsData data)
				{
					metrics.trace(TRACE_SUBSYSTEM,TRACE_REFRESH_EVENT_GROUP,"data loaded");

					final ArrayList<HashMap<String,String>> newsItems=data.getNewsItems();
					// A null list and an empty list both hide the news box and leave its previous
					// HTML untouched.
					final boolean haveNews=newsItems != null && !newsItems.isEmpty();
					view.setShowNewsBox(haveNews);

					if(haveNews)
					{
						final StringBuilder newsHTML=new StringBuilder();
						newsHTML.append("<ul>");
						for(final HashMap<String,String> newsItem : newsItems)
						{
							newsHTML.append("<li>");
							// Title and description of each item are concatenated inside one list
							// element with no separator between them.
							newsHTML.append(sanitizeNewsHtml(newsItem.get("title")));
							newsHTML.append(sanitizeNewsHtml(newsItem.get("description")));
							newsHTML.append("</li>");
						}
						newsHTML.append("</ul>");

						view.getNewsBox().getContentWidget().setHTML(newsHTML.toString());
					}
					metrics.traceEnd(TRACE_SUBSYSTEM,TRACE_REFRESH_EVENT_GROUP);
					callback.onSuccess(true);
				}

				@Override
				public void onFailure(Throwable caught)
				{
					callback.onFailure(caught);
				}
			}));

			// Sends the memento from the previous fun-fact answer, null on the first run, and
			// stores the new one on success.
			api.getFunFactData(refreshMemento,refreshManager.ifActive(new AsyncCallback<IFunFactData>()
			{
				@Override
				public void onSuccess(IFunFactData data)
				{
					metrics.trace(TRACE_SUBSYSTEM,TRACE_REFRESH_EVENT_GROUP,"data loaded");

					view.setShowFunFacts(data.getFunFact() != null);
					// The text is set even when the fact is null; only the visibility depends on
					// the null check.
					view.getFunFacts().getContentWidget().setText(data.getFunFact());
					refreshMemento=data.getRefreshMemento();
					metrics.traceEnd(TRACE_SUBSYSTEM,TRACE_REFRESH_EVENT_GROUP);
					callback.onSuccess(true);
				}

				@Override
				public void onFailure(Throwable caught)
				{
					callback.onFailure(caught);
				}
			}));

			// Not wrapped with ifActive; a failure is forwarded, while success only injects the
			// script.
			api.getInitializeDriftJavaScript(new AsyncCallback<String>()
			{
				@Override
				public void onFailure(Throwable caught)
				{
					callback.onFailure(caught);
				}

				@Override
				public void onSuccess(String driftJavaScriptContent)
				{
					injectDrift(driftJavaScriptContent);
				}
			});
		}
	};

	/**
	 * String.valueOf turns a missing map entry into the text "null" before sanitizing, so a null
	 * value yields that word rather than an exception.
	 */
	private static String sanitizeNewsHtml(final String html)
	{
		return SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(html)).asString();
	}

	private void injectDrift(String driftJavaScriptContent)
	{
		// Null or empty script content is skipped, so nothing is injected.
		if(driftJavaScriptContent==null || driftJavaScriptContent.isEmpty())
		{
			return;
		}
		// Injected into the top window and the script tag is kept in the page after it runs.
		ScriptInjector.fromString(driftJavaScriptContent).setWindow(ScriptInjector.TOP_WINDOW).setRemoveTag(false)
				.inject();

	}



	private final ModelRefreshManager<IDashboardData> refreshManager;
	// Memento returned with the last fun fact, passed back on the next fun fact request
	private String refreshMemento;

	@Override
	public boolean equals(final Object obj)
	{
		// Every DashboardActivity equals every other one, whatever its state.
		return obj instanceof DashboardActivity;
	}

	@Inject
	public DashboardActivity(final IUnversionedClientSystemGlobals systemGlobals, final IUnversionedClientApiAsync api, final IActivityTracker activityTracker, final IMetrics metrics, final ModelRefreshManager.IModelRefreshManagerFactory<IDashboardData> refreshManagerFactory, final IDashboardView view, final ActionItemsPresenter actionItemsPresenter, final HeaderActivity headerActivity)
	{
		this.systemGlobals=systemGlobals;
		this.api=api;
		this.activityTracker=activityTracker;
		this.metrics=metrics;
		this.view=view;
		this.refreshManager=refreshManagerFactory.create(refreshRunnable);
		this.refreshManager.setRefreshInterval(REFRESH_INTERVAL_MS);
		this.actionItemsPresenter=actionItemsPresenter;
		this.headerActivity=headerActivity;
	}

	@Override
	public void start(final AcceptsOneWidget panel, final EventBus eventBus)
	{

		view.setPresenter(this);
		panel.setWidget(view);

		view.setWindowTitle("Welcome to "+ systemGlobals.getProductName());

		this.api.getDashboardData(this.activityTracker.readAndReset(),false,new AsyncCallback<IDashboardData>()
		{
			@Override
			public void onSuccess(final IDashboardData data)
			{
				setDashboardData(data);
				// The periodic refresh begins only after the first data load succeeds; on failure
				// the manager is never started.
				refreshManager.start();
			}

			@Override
			public void onFailure(final Throwable caught)
			{
				LOGGER.log(Level.WARNING,caught.getMessage());
			}
		});

		// Setup the action items. No initial data; will be updated automatically via the refresh manager.
		this.actionItemsPresenter.bind(refreshManager);

		this.headerActivity.start(panel,eventBus);

	
		this.activityTracker.readAndReset(); // Start tracking activity for next call

		view.setCommunityPageURL(systemGlobals.getCommunityPageURL(),systemGlobals.getDefaultCommunityPageURL());
		// The page is closed only when it can be disabled and is disabled; for example canDisable
		// true with enabled false gives false, and canDisable false always gives true.
		boolean isOpen=(!systemGlobals.canDisableCommunityPage() || systemGlobals.isCommunityPageEnabled());
		view.initCommunityPage(isOpen,systemGlobals.canDisableCommunityPage());
	}

	private void setDashboardData(final IDashboardData data)
	{
		metrics.trace(TRACE_SUBSYSTEM,TRACE_REFRESH_EVENT_GROUP,"data loaded");

		// Stores the model in the refresh manager before the action items presenter refreshes, so
		// that refresh sees the new data.
		refreshManager.setModel(data);
		actionItemsPresenter.refresh();

		view.getHeader().setLinkItems(data.getExtraDashboardLinksMap());
		// The RSS link is rebuilt from the current user's guid on every data load.
		view.getHeader().setRssLink(LegacyUIPlace.getNotificationsRSSUrl(systemGlobals.getSelf().getGuid()));
		view.getHeader().setClientLink(data.getClientInstallerLink().asString());
		metrics.traceEnd(TRACE_SUBSYSTEM,TRACE_REFRESH_EVENT_GROUP);
	}

	@Override
	public void onStop()
	{
		view.setPresenter(null);
		actionItemsPresenter.unbind();
		refreshManager.stop();
	}

	@Override
	public void refreshNow()
	{
		refreshManager.scheduleRefresh();
	}

}
