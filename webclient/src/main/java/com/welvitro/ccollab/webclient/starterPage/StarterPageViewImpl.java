/*
 * Builds the first-run page from its UiBinder template and hands out the link panel and message
 * label for the activity to fill. Setting the presenter sizes the page to the full window and
 * subscribes the presenter to window resizes.
 */
package com.welvitro.ccollab.webclient.starterPage;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

public class StarterPageViewImpl extends Composite implements IStarterPageView {

	@UiField
	FlowPanel commandLinkContext;

	@UiField
	InlineLabel textMessage;

	private static StarterPageViewImplUiBinder starterUiBinder = GWT
			.create(StarterPageViewImplUiBinder.class);

	interface StarterPageViewImplUiBinder extends
			UiBinder<Widget, StarterPageViewImpl> {
	}

	private Presenter presenter;

	public StarterPageViewImpl() {
		initWidget(starterUiBinder.createAndBindUi(this));
		// Set in the constructor, so the browser title changes as soon as the view is created.
		Window.setTitle("First-Run Initialization");
	}

	@Override
	public void setPresenter(Presenter presenter) {
		this.presenter = presenter;
		this.presenter.setWidgetToMaxWidthAndHeight();

		// Each call adds another resize handler; none is removed here.
		Window.addResizeHandler(this.presenter);
	}

	@Override
	public FlowPanel getContext() {
		return commandLinkContext;
	}

	@Override
	public InlineLabel getTextMessage() {
		return textMessage;
	}

}
