/*
 * Builds the page's top navigation bar from a UiBinder template, gives its fixed anchors their
 * server page links, and attaches a SaveBeforeLeavingClickHandler, built with
 * ConvoFormViewImpl.COMMENT_IDS, to every navigation anchor. A presenter is supplied later through
 * setPresenter. It chooses between the SSO and plain logout links, fills in the custom logo, and
 * turns search text into a URL, so it must be set before the user presses Enter in the search box.
 * TopViewImpl owns one toolbar, forwards its calls to it, and reads its home and review anchors to
 * mark the active menu item.
 */
package com.welvitro.ccollab.webclient.top;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.SaveBeforeLeavingClickHandler;
import com.welvitro.ccollab.webclient.common.SaveBeforeLeavingProcessor;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormViewImpl;

public class TopToolbar extends Composite
{
	private static TopToolbarUiBinder ourUiBinder = GWT.create(TopToolbarUiBinder.class);
	@UiField
	HTMLPanel topPanel;

	@UiField
	HTMLPanel topMenuNavigationPanel;
	@UiField
	HTMLPanel navigationPanel;

	@UiField
	Anchor settingsAnchor;
	@UiField
	Anchor logoutLinkSSO;
	@UiField
	Anchor adminAnchor;
	@UiField
	Anchor reportsAnchor;
	@UiField
	Anchor logoutLink;

	/**
	 * provided = true makes the binder use this instance rather than create one, so the field
	 * initializer must produce it; it runs before the constructor body calls createAndBindUi.
	 */
	@UiField(provided = true)
	TextBox searchBox = new TextBox();

	@UiField
	Image customLogo;

	@UiField
	FlowPanel logoPanel;

	@UiField
	FlowPanel customLogoPanel;
	@UiField
	Anchor helpAnchor;
	@UiField
	InlineHTML helpIcon;

	@UiField
	Anchor homeAnchor;
	@UiField
	Anchor reviewAnchor;

	@UiField
	HTMLPanel toggleToolbarButton;

	private ITopView.Presenter presenter;

	public TopToolbar()
	{
		// Binding fills every @UiField, so it must come before any of the field accesses below,
		// which would otherwise hit null.
		initWidget(ourUiBinder.createAndBindUi(this));

		topMenuNavigationPanel.getElement().setId("page_navigation_gwt");

		// These hrefs are relative, so they resolve against the current page's base URL.
		settingsAnchor.setHref("go?page=UserPrefs");
		settingsAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(settingsAnchor, ConvoFormViewImpl.COMMENT_IDS));
		adminAnchor.setHref("go?page=Admin");
		adminAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(adminAnchor, ConvoFormViewImpl.COMMENT_IDS));
		reportsAnchor.setHref("go?page=ReportMain");
		reportsAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(reportsAnchor, ConvoFormViewImpl.COMMENT_IDS));
		// The logout links get no href here; logoutLinkSSO receives its href from the presenter in
		// setPresenter.
		logoutLink.addClickHandler(new SaveBeforeLeavingClickHandler(logoutLink, ConvoFormViewImpl.COMMENT_IDS));
		logoutLinkSSO.addClickHandler(new SaveBeforeLeavingClickHandler(logoutLinkSSO, ConvoFormViewImpl.COMMENT_IDS));
		helpAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(helpAnchor, ConvoFormViewImpl.COMMENT_IDS));
		homeAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(homeAnchor, ConvoFormViewImpl.COMMENT_IDS));
		reviewAnchor.addClickHandler(new SaveBeforeLeavingClickHandler(reviewAnchor, ConvoFormViewImpl.COMMENT_IDS));

		// This is a default help URL; setHelpLinkHref can replace it later.
		helpAnchor.setHref(WebClientUtils.getUrlToHelpPage(null, false));
		// Appending the icon's element moves it inside the anchor, so clicking the icon also
		// follows the help link.
		DOM.appendChild(helpAnchor.getElement(), helpIcon.getElement());

		searchBox.getElement().setPropertyString("placeholder", "Search");
		// The default logo stays hidden until displayLogoPanel decides which logo panel to show.
		logoPanel.setVisible(false);
	}

	HTMLPanel getTopPanel()
	{
		return topPanel;
	}

	HTMLPanel getToggleToolbarButton()
	{
		return toggleToolbarButton;
	}

	/**
	 * The presenter must be non-null, because isSSOEnabled is called on it right after the logo
	 * setup.
	 */
	public void setPresenter(ITopView.Presenter presenter)
	{
		this.presenter = presenter;
		initializeCompanyLogo();
		// Each branch leaves exactly one of the two logout links visible.
		if (presenter.isSSOEnabled()) {
			logoutLinkSSO.setHref(presenter.getSSOLogoutUrl());
			logoutLinkSSO.setVisible(true);
			logoutLink.setVisible(false);
		} else {
			logoutLinkSSO.setVisible(false);
			logoutLink.setVisible(true);
		}
	}

	public void setHelpLinkHref(String helpLinkHref)
	{
		helpAnchor.setHref(helpLinkHref);
	}

	/**
	 * Only the plain logout link is hidden; the SSO link keeps whatever visibility setPresenter
	 * gave it.
	 */
	public void setLogoutInvisible()
	{
		logoutLink.setVisible(false);
	}

	public void setAdminLinkVisible(boolean adminLinkVisible)
	{
		adminAnchor.setVisible(adminLinkVisible);
	}

	public void setReportsLinkVisible(boolean reportsLinkVisible)
	{
		reportsAnchor.setVisible(reportsLinkVisible);
	}

	public void setReviewUrl(String url)
	{
		reviewAnchor.setHref(url);
	}

	@UiHandler("searchBox")
	void onSearchBoxKeyUp(KeyUpEvent event)
	{
		// Only Enter triggers a search; every other key release is ignored.
		if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
		{
			String searchText = searchBox.getValue();
			// An empty box does nothing, but text made only of spaces still passes this check.
			if(Strings.isNullOrEmpty(searchText))
			{
				return;
			}

			String relativeUrl = presenter.getSearchUrl(searchText);

			// Navigation is passed as a callback, so SaveBeforeLeavingProcessor decides when it
			// runs. The host page base URL ends in a slash, so a relative URL such as search?x
			// from the presenter becomes base + search?x.
			new SaveBeforeLeavingProcessor(ConvoFormViewImpl.COMMENT_IDS).perform(event, () -> Window.Location.assign(GWT.getHostPageBaseURL() + relativeUrl));
		}
	}

	protected void setHomeAnchorURL(String href)
	{
		homeAnchor.setHref(href);
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		topPanel.ensureDebugId(baseID + ".topPanel");
		settingsAnchor.ensureDebugId(baseID + ".settingsLink");
		adminAnchor.ensureDebugId(baseID + ".adminLink");
		reportsAnchor.ensureDebugId(baseID + ".reportsLink");
		reviewAnchor.ensureDebugId(baseID + ".reviewLink");
		logoutLink.ensureDebugId(baseID + ".logoutLink");
		searchBox.ensureDebugId(baseID + ".searchBox");
		helpAnchor.ensureDebugId(baseID + ".helpLink");
		customLogo.ensureDebugId(baseID + ".customLogo");
	}

	interface TopToolbarUiBinder extends UiBinder<HTMLPanel, TopToolbar>
	{
	}

	private void initializeCompanyLogo()
	{
		if(presenter != null)
		{
			presenter.initializeCompanyLogo(customLogo);
		}
	}

	/**
	 * true shows the custom logo panel and hides the default one; false does the reverse. In both
	 * cases the navigation panel is made visible.
	 */
	void displayLogoPanel(boolean isCustomLogoVisible)
	{
		if(isCustomLogoVisible)
		{
			logoPanel.setVisible(false);
			customLogoPanel.setVisible(true);
		}
		else
		{
			logoPanel.setVisible(true);
			customLogoPanel.setVisible(false);
		}
		navigationPanel.setVisible(true);
	}
}
