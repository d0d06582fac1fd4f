/*
 * Renders the dashboard as a UiBinder composite: action items on the left, a side panel with fun
 * facts and news, and a collapsible community page frame. Showing or hiding fun facts or news
 * recomputes whether the side panel shows and how wide the action items cell is. The community
 * page starts hidden and is shown only after an asynchronous jQuery GET on the main URL finishes,
 * loading that URL on success or the fallback URL on failure. Scroll events from the inner scroll
 * panel are re-fired on the root panel.
 */
package com.welvitro.ccollab.webclient.dashboard;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.dashboard.actionitems.ActionItemsViewImpl;
import com.welvitro.ccollab.webclient.dashboard.funfacts.IFunFactsView;
import com.welvitro.ccollab.webclient.dashboard.header.IHeaderView;
import com.welvitro.ccollab.webclient.dashboard.news.INewsView;

/**
 * @brief Dash view.
 */
public class DashboardViewImpl extends Composite implements IDashboardView, IHasDebugName
{
	/**
	 * Created through GWT.create and shared by all instances; the constructor uses it to build the
	 * widget tree and fill the UiField members.
	 */
	private static DashboardViewImplUiBinder uiBinder=GWT.create(DashboardViewImplUiBinder.class);
	interface DashboardViewImplUiBinder extends UiBinder<Widget,DashboardViewImpl>
	{
	}

	
	@UiField
	IHeaderView header;					// Our dash page header.
	@UiField
	ActionItemsViewImpl actionItems;
	@UiField
	IStyle style;
	@UiField
	IFunFactsView funFacts;
	@UiField
	INewsView newsBox;
	@UiField
	Section communityPageSection;						// The actual section containing the community pages.
	@UiField
	Frame communityPage;						// The frame showing the community page.
	@UiField
	ScrollPanel scrollPanel;
	@UiField
	HorizontalPanel rootContentPanel;
	@UiField
	FlowPanel sideContentPanel;					// Inner-panel for the right almost 1/3rd of the screen.

	private static final IDashboardImages IMAGES=GWT.create(IDashboardImages.class);				// Images (not code) that are used.

	/**
	 * Set by the activity on start and cleared to null on stop; refreshNow calls through it.
	 */
	private Presenter presenter;												// Our current presenter.
	/**
	 * Class names from the style block of the UiBinder template that the community page and action
	 * items use.
	 */
	public interface IStyle extends CssResource
	{
		String communityPage();
		String offlineCommunityPage();
		String fixedActionItemsHeight();
	}



	// Sets fixed element ids usable by tests.
	private void setElementIds()
	{
		// Gives the root content panel the fixed id "home-page-content-id" for tests.
		rootContentPanel.getElement().setId("home-page-content-id");
	}

	public DashboardViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));
		setElementIds();
		// Stays hidden until the asynchronous URL check shows it, so nothing appears when no URL
		// is set.
		this.communityPageSection.setVisible(false);
	}

	@Override
	public String getDebugName()
	{
		return "dashboard";
	}

	@UiHandler("scrollPanel")
	void processScrollEvent(ScrollEvent event)
	{
		// Re-fires the scroll event on the root panel so listeners there see scrolling of this
		// inner panel.
		RootPanel.get().fireEvent((GwtEvent) event);
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		// Child ids append a suffix to the base id; a base "x" gives "x.actionItems".
		actionItems.asWidget().ensureDebugId(baseID+".actionItems");
		funFacts.asWidget().ensureDebugId(baseID+".funFacts");
		header.asWidget().ensureDebugId(baseID+".header");
		newsBox.asWidget().ensureDebugId(baseID+".newsBox");
	}
		
	@Override
	public void setPresenter(final Presenter presenter)
	{
		this.presenter=presenter;
	}

	@Override
	public void setWindowTitle(final String title)
	{
		Window.setTitle(title);
	}

	@Override
	public ActionItemsViewImpl getActionItems()
	{
		return actionItems;
	}

	@Override
	public IFunFactsView getFunFacts()
	{
		return funFacts;
	}

	@Override
	public IHeaderView getHeader()
	{
		return this.header;
	}

	@Override
	public INewsView getNewsBox()
	{
		return newsBox;
	}

	@Override
	public void setShowFunFacts(final boolean show)
	{
		funFacts.asWidget().setVisible(show);
		updateActionItemsWidth();
	}

	@Override
	public void setShowNewsBox(final boolean show)
	{
		newsBox.asWidget().setVisible(show);
		updateActionItemsWidth();
	}

	private void updateActionItemsWidth()
	{
		// With both side widgets hidden, the side panel is hidden and action items take the full
		// row width; if either is visible, action items take 70%.
		if(!funFacts.asWidget().isVisible() && !newsBox.asWidget().isVisible())
		{
			sideContentPanel.setVisible(false);
			rootContentPanel.setCellWidth(actionItems,"100%");
		}
		else
		{
			sideContentPanel.setVisible(true);
			rootContentPanel.setCellWidth(actionItems,"70%");
		}

	}

	@Override
	public void refreshNow()
	{
		this.presenter.refreshNow();
	}

	@Override
	public void setCommunityPageURL(final String url, final String fallbackUrl)
	{
		// Both URLs must be non-empty; otherwise the section stays hidden and no request is made.
		if(Strings.isNullOrEmpty(url) || Strings.isNullOrEmpty(fallbackUrl))
		{
			return;
		}
		validateCommunityPage(this,url,fallbackUrl);
	}

	private void doSetCommunityPageURL(String url)
	{
		// Runs from the JSNI success callback once the GET on the main URL succeeds.
		this.communityPageSection.setVisible(true);
		this.communityPage.setUrl(url);
		this.communityPage.addStyleName(style.communityPage());
	}

	private void setFallbackCommunityPageUrl(final String url)
	{
		if(Strings.isNullOrEmpty(url))
		{
			return;
		}
		this.communityPageSection.setVisible(true);
		this.communityPage.setUrl(url);
		// Marks the frame with the offline style so it can be told apart from a page loaded from
		// the main URL.
		this.communityPage.addStyleName(style.offlineCommunityPage());

		// These styles are used to keep the action items table to consistent height whether or not
		// there is content in the community page.
		
		actionItems.asWidget().addStyleName(style.fixedActionItemsHeight());

	}

	@Override
	public void initCommunityPage(final boolean open, final boolean collapsible)
	{
		// Both branches expand the section according to open; only a collapsible section gets the
		// setting id "dashboard.communityPageVisible".
		this.communityPageSection.setCollapsible(collapsible);
		if(collapsible)
		{
			this.communityPageSection.setExpanded(open);
			this.communityPageSection.setCollapsibleSettingId("dashboard.communityPageVisible");
		}
		else
		{
			this.communityPageSection.setExpanded(open);
		}
	}

	/**
	 * Static native code takes the view explicitly and calls back into it from jQuery's success or
	 * fail handler, so the frame changes only after the GET finishes.
	 */
	private static native void validateCommunityPage(DashboardViewImpl view,String url, String fallbackUrl)
	/*-{
	  $wnd.$.get(url).success(function(){view.@com.welvitro.ccollab.webclient.dashboard.DashboardViewImpl::doSetCommunityPageURL(Ljava/lang/String;)(url);})
		  .fail(function(){view.@com.welvitro.ccollab.webclient.dashboard.DashboardViewImpl::setFallbackCommunityPageUrl(Ljava/lang/String;)(fallbackUrl);});
	}-*/;
}
