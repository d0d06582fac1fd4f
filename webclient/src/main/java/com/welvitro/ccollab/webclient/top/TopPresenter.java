/*
 * Drives the site-wide header. On construction it configures the view from system globals,
 * attaches itself, and listens for place changes to point the help, review and system-dump links
 * at the current place. A click on the toolbar's toggle button slides the content panel up over
 * the header, or back down, with a CSS transition on its top; a timer matching that transition
 * then restores and repositions the button and swaps its caret icon. bind fills in user, link
 * visibility, version and licence text, and widgetChanged picks the active menu anchor and shows
 * or clears system notifications.
 */
package com.welvitro.ccollab.webclient.top;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceChangeEvent;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.CcollabWebclient;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.dashboard.IDashboardView;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewsummary.IReviewSummaryView;

import java.util.Map;

public class TopPresenter implements ITopView.Presenter, AcceptsOneWidget
{
	private final ITopView view;
	private final IUnversionedClientSystemGlobals systemGlobals;
	private final IHtmlLinkifier linkifier;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final TopToolbar topToolbar;

	/**
	 * Length of the header slide in seconds. It feeds both CSS transition strings and, times 1000,
	 * the delay before the toggle button reappears, so the two stay in step.
	 */
	private static final double TRANSITION_TIME_DELAY_SHOW = 0.3;
	private static final int MILLISECONDS_IN_ONE_SECOND = 1000;
	private static final int MIN_HEADER_TOP_PX = 0;
	private static final int OPEN_CLOSE_PANEL_BUTTON_TOP_PX = 0;
	private static final String CSS_TIME_UNITS = "s";
	private static final String CSS_TOP_PROPERTY = "top";
	private static final String CSS_TRANSITION_METHOD =  "linear";
	private static final String CSS_TRANSITION_PROPERTY = "transition";
	/**
	 * Evaluates to "top 0.3s linear", animating only the top property; the show value below builds
	 * the same string.
	 */
	private static final String CSS_TRANSITION_HIDE_VALUE = (CSS_TOP_PROPERTY + " " +
															 TRANSITION_TIME_DELAY_SHOW +
															 CSS_TIME_UNITS + " " +
															 CSS_TRANSITION_METHOD);
	private static final String CSS_TRANSITION_SHOW_VALUE = (CSS_TOP_PROPERTY + " " +
															 TRANSITION_TIME_DELAY_SHOW +
															 CSS_TIME_UNITS + " " +
															 CSS_TRANSITION_METHOD);
	/**
	 * Caret-up icon shown while the header is visible; the caret-down on the next line is shown
	 * while it is hidden.
	 */
	private static final String FA_STYLE_DISPLAY_PANEL = "<i class=\"fa fa-caret-up arrowOpenHidePanel\" aria-hidden=\"true\"/>";
	private static final String FA_STYLE_HIDE_PANEL = "<i class=\"fa fa-caret-down arrowOpenHidePanel\" aria-hidden=\"true\"/>";

	private DockLayoutPanel mainDockPanel;
	private DockLayoutPanel contentDockPanel;
	private HTMLPanel toggleToolbarPanelButton;
	/**
	 * Header starts shown. Each click flips this in hideToolbarPanel or displayToolbarPanel, and
	 * the delayed button update reads the flipped value.
	 */
	private boolean isHeaderVisible = true;
	/**
	 * Taken once from the toolbar's size in the main dock panel; the content panel's top returns
	 * to this offset when the header is shown again.
	 */
	private double maxHeaderTop;

	@Inject
	public TopPresenter(final ITopView view,
						final IUnversionedClientSystemGlobals systemGlobals,
						final EventBus eventBus,
						final IHtmlLinkifier linkifier,
						final IUnversionedClientApiAsync api,
						final IErrorHandler errorHandler)
	{
		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
		this.systemGlobals = systemGlobals;
		this.linkifier = linkifier;
		// Read once here and captured by the place-change handler for every help link it builds.
		final boolean supportsInProductManual = systemGlobals.productSupportsInProductManual();

		eventBus.addHandler(PlaceChangeEvent.TYPE, new PlaceChangeEvent.Handler()
		{
			public void onPlaceChange(PlaceChangeEvent event)
			{
				final Place place = event.getNewPlace();

				Integer reviewID = null;

				// A review summary place points help at its own page topic and the review link at
				// that review. Any other place gets the general help page and asks the server for
				// the user's recent reviews.
				if (place instanceof ReviewSummaryPlace)
				{
					reviewID = ((ReviewSummaryPlace)place).getReviewId();
					TopPresenter.this.view.setHelpLinkHref(WebClientUtils.getUrlToHelpPage("ws-review-summary", supportsInProductManual));
					final String reviewHref = WebClientUtils.getReviewHref(reviewID);
					view.setReviewUrl(reviewHref);
				}
				else
				{
					TopPresenter.this.view.setHelpLinkHref(WebClientUtils.getUrlToHelpPage(null, supportsInProductManual));
					api.getRecentReviewInfo(systemGlobals.getSelf().getId(), errorHandler.<Map<Integer, String>>defaultError(new SuccessCallback<Map<Integer, String>>()
					{
						@Override
						public void onSuccess(Map<Integer, String> recentReviewInfo)
						{
							// An empty map leaves the review URL as it was. Otherwise the first
							// key the map's iterator yields becomes the link target, so which
							// review is chosen depends on the map's order.
							if(! recentReviewInfo.isEmpty())
							{
								final Integer reviewId = recentReviewInfo.keySet().iterator().next();
								final String reviewHref = WebClientUtils.getReviewHref(reviewId);
								view.setReviewUrl(reviewHref);
							}
						}
					}));
				}

				// reviewID stays null for non-review places, so the dump link is then built
				// without a review.
				TopPresenter.this.view.setSystemDumpLinkHref(LegacyUIPlace.getSystemDumpUrl(reviewID));
			}
		});

		if (systemGlobals.isCompactView())
		{
			view.setCompact();
		}

		// An SSO logout redirect URL of "hide", in any letter case, removes the logout link.
		if("hide".equalsIgnoreCase(systemGlobals.getSSOLogoutRedirectURL())){
			view.setLogoutInvisible();
		}
		view.setProductStyleName(systemGlobals.getProductStyleName());
		view.setFavicon(systemGlobals.getFavoritesIconPath());

		view.addToRootPanel();
		view.setPresenter(this);

		// The toolbar must be read before the dock panels and the size lookup, because
		// maxHeaderTop measures topToolbar inside the main dock panel.
		topToolbar = view.getToolbarHeader();
		topToolbar.setHomeAnchorURL(WebClientUtils.getDashboardLink());

		toggleToolbarPanelButton = view.getToolbarHeader().getToggleToolbarButton();
		initializeDockPanels();

		maxHeaderTop = mainDockPanel.getWidgetSize(topToolbar);
		addToggleToolbarPanelButtonHandler();
	}

	/**
	 * Not called by the constructor. It fills the view with user and product data from system
	 * globals and must be called separately.
	 */
	public void bind()
	{
		view.setDisplayName(systemGlobals.getSelf().getDisplayName());

		view.setReportsLinkVisible(systemGlobals.hasReportsAccess());
		view.setAdminLinkVisible(systemGlobals.showAdminMenu());

		view.setProductVersion(systemGlobals.getProductVersionNumber(), systemGlobals.getProductBuildDescription());
		if(systemGlobals.productReceivesSupport()){
			view.setLicenseInfo(systemGlobals.getSupportUntilDate(), systemGlobals.getCompanyKey());
		}else{
			view.setLicenseInfoVisible(false);
		}
		// The report-error link is hidden whenever the client runs in debug mode; otherwise it
		// follows whether the product receives support, like the licence info above.
		view.setReportErrorLinkVisible(CcollabWebclient.isDebugMode() ? false : systemGlobals.productReceivesSupport());
		view.setSystemDumpLinkVisible(systemGlobals.showSystemDump());
		view.setProductCopyrightYearsString(systemGlobals.getProductCopyrightYears());
		view.setCompanyUrl(systemGlobals.getCompanyUrl());
		view.setCompanyLegalName(systemGlobals.getCompanyLegalName());
		view.setLicenseStatusMessage(systemGlobals.getLicenseStatusMessage());
	}

	@Override
	public void setWidget(IsWidget w)
	{
		view.setWidget(w);
	}

	@Override
	public String getSearchUrl(String searchText)
	{
		return LegacyUIPlace.getSearchUrl(searchText);
	}

	// Top Presenter override methods implementation
	@Override
	public IUnversionedClientSystemGlobals getSystemGlobals()
	{
		return systemGlobals;
	}

	@Override
	public IHtmlLinkifier getLinkifier()
	{
		return linkifier;
	}

	@Override
	public void reportError()
	{
		WebClientUtils.enableDebugMode();
	}

	@Override
	public boolean isSSOEnabled()
	{
		return systemGlobals.isSSOEnabled();
	}

	@Override
	public String getSSOLogoutUrl()
	{
		return systemGlobals.getSSOLogoutRedirectURL();
	}

	private void initializeDockPanels()
	{
		mainDockPanel = view.getMainDockPanel();
		contentDockPanel = view.getContentDockPanel();
	}

	private void addToggleToolbarPanelButtonHandler()
	{
		toggleToolbarPanelButton.addDomHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event)
			{
				processToggleToolbarPanelButton();
			}
		}, ClickEvent.getType());
	}

	/**
	 * The view switch must run first because it flips isHeaderVisible, and the delayed button
	 * update reads that flag to choose position and icon.
	 */
	private void processToggleToolbarPanelButton()
	{
		switchToolbarPanelView();
		switchToggleToolbarPanelButton();
	}

	private void switchToolbarPanelView()
	{
		// Hiding the button with CSS visibility keeps it from taking clicks until the timer shows
		// it again after the slide.
		hideToggleToolbarPanelButton();
		// When hiding, the content slides to top 0 before the top panel background is hidden. When
		// showing, the background returns before the content slides down to maxHeaderTop.
		if (isHeaderVisible)
		{
			hideToolbarPanel();
			changeTopPanelBackgroundVisibility(false);
		}
		else
		{
			changeTopPanelBackgroundVisibility(true);
			displayToolbarPanel();
		}
	}

	private void hideToggleToolbarPanelButton()
	{
		Element toggleToolbarPanelButtonElement = toggleToolbarPanelButton.getElement();
		toggleToolbarPanelButtonElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
	}

	private void hideToolbarPanel()
	{
		Element contentPanelElement =  mainDockPanel.getWidgetContainerElement(contentDockPanel);
		contentPanelElement.getStyle().setTop(MIN_HEADER_TOP_PX, Style.Unit.PX);
		contentPanelElement.getStyle().setProperty(CSS_TRANSITION_PROPERTY, CSS_TRANSITION_HIDE_VALUE);
		isHeaderVisible = false;
	}

	private void displayToolbarPanel()
	{
		Element contentPanelElement =  mainDockPanel.getWidgetContainerElement(contentDockPanel);
		contentPanelElement.getStyle().setTop(maxHeaderTop, Style.Unit.PX);
		contentPanelElement.getStyle().setProperty(CSS_TRANSITION_PROPERTY, CSS_TRANSITION_SHOW_VALUE);
		isHeaderVisible = true;
	}

	private void switchToggleToolbarPanelButton()
	{
		Timer openCloseButtonTimer = new Timer()
		{
			public void run()
			{
				changeToggleToolbarPanelButtonPosition();
				switchToggleToolbarPanelButtonImage(toggleToolbarPanelButton.getElement());
			}
		};
		// The delay is 1000 × 0.3 = 300 ms, the length of the CSS transition, so the button
		// reappears once the slide ends.
		openCloseButtonTimer.schedule(getOpenCloseButtonTimerDelay());
	}

	private int getOpenCloseButtonTimerDelay()
	{
		return (int) (MILLISECONDS_IN_ONE_SECOND * TRANSITION_TIME_DELAY_SHOW);
	}

	private void changeTopPanelBackgroundVisibility(boolean isDisplayBackgound)
	{
		Element topPanelElement = topToolbar.getTopPanel().getElement();
		if (isDisplayBackgound)
		{
			topPanelElement.getStyle().setVisibility(Style.Visibility.VISIBLE);
		}
		else
		{
			topPanelElement.getStyle().setVisibility(Style.Visibility.HIDDEN);
		}
	}

	private void changeToggleToolbarPanelButtonPosition()
	{
		Element toggleToolbarPanelButtonElement = toggleToolbarPanelButton.getElement();
		toggleToolbarPanelButtonElement.getStyle().setVisibility(Style.Visibility.VISIBLE);
		// With the header shown, the button returns to relative position with no top. With the
		// header hidden, it is pinned absolutely at top 0 px.
		if (isHeaderVisible)
		{
			toggleToolbarPanelButtonElement.getStyle().setPosition(Style.Position.RELATIVE);
			toggleToolbarPanelButtonElement.getStyle().clearTop();
		}
		else
		{
			toggleToolbarPanelButtonElement.getStyle().setTop(OPEN_CLOSE_PANEL_BUTTON_TOP_PX, Style.Unit.PX);
			toggleToolbarPanelButtonElement.getStyle().setPosition(Style.Position.ABSOLUTE);
		}
	}

	private void switchToggleToolbarPanelButtonImage(Element buttonHTMLElement)
	{
		// isHeaderVisible has already been flipped by now, so a shown header gets the caret-up
		// icon and a hidden one the caret-down.
		if (isHeaderVisible)
		{
			buttonHTMLElement.setInnerHTML(FA_STYLE_DISPLAY_PANEL);
		}
		else
		{
			buttonHTMLElement.setInnerHTML(FA_STYLE_HIDE_PANEL);
		}
	}

	@Override
	public void initializeCompanyLogo(final Image imageControl)
	{
		// A failed call or an empty string hides the logo panel; any other string is set as the
		// image URL and the panel is shown.
		AsyncCallback<String> imageLogoCallBack = new AsyncCallback<String>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				topToolbar.displayLogoPanel(false);
			}

			@Override
			public void onSuccess(String imageData)
			{
				if (imageData.equals(""))
				{
					topToolbar.displayLogoPanel(false);
				}
				else
				{
					imageControl.setUrl(imageData);
					topToolbar.displayLogoPanel(true);
				}

			}
		};

		// Requests the custom logo; the result arrives asynchronously in the callback above.
		api.getLogoImageBase64("CUSTOM_LOGO", false, imageLogoCallBack);		

	}
	
	private void displaySystemNotifications() {
		view.setSystemWarning(systemGlobals.getSystemWideWarnings());
		view.setSystemMessage(systemGlobals.getSystemWideMessage());
	}
	private void hideSystemNotifications() {
		view.setSystemWarning(null);
		view.setSystemMessage(null);
	}

	@Override
	public void widgetChanged(Widget widget)
	{
		// The dashboard highlights the home anchor and shows the warning and message from system
		// globals. Review summary and review file views highlight the review anchor and clear
		// both. Any other widget leaves the anchor and notifications unchanged.
		if(widget instanceof IDashboardView) {
			view.setActiveMenuItem(topToolbar.homeAnchor);
			displaySystemNotifications();
		} else if (widget instanceof IReviewSummaryView || widget instanceof IReviewFileView){
			view.setActiveMenuItem(topToolbar.reviewAnchor);
			hideSystemNotifications();
		}
	}
}
