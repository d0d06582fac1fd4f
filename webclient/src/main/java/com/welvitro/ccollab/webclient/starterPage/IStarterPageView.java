/*
 * Sets the contract between the first-run page and its activity: the activity receives window
 * resize and click events, and fills the link panel and message label that the view exposes.
 */
package com.welvitro.ccollab.webclient.starterPage;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.IsWidget;

public interface IStarterPageView extends IsWidget {

	/**
	 * The view calls setWidgetToMaxWidthAndHeight as soon as it receives the presenter.
	 */
	public interface Presenter extends ResizeHandler, ClickHandler {
		void setWidgetToMaxWidthAndHeight();

	}

	void setPresenter(Presenter presenter);

	void setWidth(String width);

	void setHeight(String height);

	FlowPanel getContext();

	InlineLabel getTextMessage();

}
