/*
 * Contract between the dashboard activity and its view: the activity pushes title, data widgets,
 * visibility and community page settings through it, and the view calls back through Presenter.
 */
package com.welvitro.ccollab.webclient.dashboard;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.activity.IRefreshView;
import com.welvitro.ccollab.webclient.dashboard.actionitems.IActionItemsView;
import com.welvitro.ccollab.webclient.dashboard.funfacts.IFunFactsView;
import com.welvitro.ccollab.webclient.dashboard.header.IHeaderView;
import com.welvitro.ccollab.webclient.dashboard.news.INewsView;
import com.welvitro.ccollab.webclient.top.IRequiresLayout;

public interface IDashboardView extends IsWidget, IRequiresLayout, IRefreshView
{
	/**
	 * Lets the view ask the activity for an immediate refresh.
	 */
	public interface Presenter
	{
		public void refreshNow();
	}

	void setPresenter(Presenter presenter);

	void setWindowTitle(String title);

	IHeaderView getHeader();

	IActionItemsView getActionItems();

	IFunFactsView getFunFacts();

	INewsView getNewsBox();

	void setShowFunFacts(boolean show);

	void setShowNewsBox(boolean show);

	/**
	 * Both URLs are passed so the view can choose between them.
	 */
	void setCommunityPageURL(String url, String fallbackUrl);

	void initCommunityPage(boolean open, boolean collapsible);
}
