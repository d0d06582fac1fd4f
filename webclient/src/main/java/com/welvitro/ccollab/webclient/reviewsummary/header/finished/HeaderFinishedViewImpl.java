/*
 * Renders the finished-review header as a single dismiss anchor whose icon, label and tooltip are
 * built in code from UiBinder fields. Clicks go to the presenter given by setPresenter. The
 * presenter shows or hides the anchor through setDismissReviewButtonEnabled as the review state
 * changes.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.finished;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.finished.AbstractFinishedActivity;

public class HeaderFinishedViewImpl extends Composite implements IHeaderFinishedView, IHasDebugName {
	private static final String DISMISS_BUTTON_TOOLTIP_TEXT = "Dismiss this review from your action items.";
	private static final String DISMISS_BUTTON_TEXT = "DISMISS REVIEW";
	private static HeaderFinishedViewImplUiBinder uiBinder = GWT.create(HeaderFinishedViewImplUiBinder.class);
	@UiField
	IStyle style;
	@UiField
	Anchor dismissReviewButton;
	@UiField
	InlineHTML dismissReviewIcon;

	private AbstractFinishedActivity presenter;

	public HeaderFinishedViewImpl() {
		// Binding must come first, since initializeElements reads the fields the binder fills.
		initWidget(uiBinder.createAndBindUi(this));
		initializeElements();
	}

	@Override
	public void setPresenter(final AbstractFinishedActivity presenter) {
		this.presenter = presenter;
	}

	@Override
	public void setDismissReviewButtonEnabled(final boolean enabled) {
		// The flag drives visibility rather than the enabled state, so false hides the anchor
		// entirely.
		dismissReviewButton.setVisible(enabled);
	}

	@Override
	public String getDebugName() {
		return getClass().getSimpleName();
	}

	@UiHandler("dismissReviewButton")
	void onDismissReviewButtonClick(final ClickEvent clickEvent) {
		// Clicks are ignored while the anchor is disabled; otherwise they reach the presenter set
		// through setPresenter.
		if (dismissReviewButton.isEnabled()) {
			presenter.dismissReview();
		}
	}

	@Override
	protected void onEnsureDebugId(final String baseID) {
		super.onEnsureDebugId(baseID);
		// Derives a stable id for the anchor from the composite's base id, e.g. base "header"
		// gives "header.dismissReviewButton".
		dismissReviewButton.ensureDebugId(baseID + ".dismissReviewButton");
	}

	private void initializeElements() {
		initializeDismissButton();
	}

	private void initializeDismissButton() {
		// Moves the icon element inside the anchor so the icon and its text become the anchor's
		// content. setHTML then fills it with an icon tag followed by the button text.
		DOM.appendChild(dismissReviewButton.getElement(), dismissReviewIcon.getElement());
		dismissReviewIcon.addStyleName(style.doDismissReview());
		dismissReviewIcon.setHTML(
				"<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-share\"></i>" +
						DISMISS_BUTTON_TEXT);
		dismissReviewIcon.setTitle(DISMISS_BUTTON_TOOLTIP_TEXT);
	}

	interface HeaderFinishedViewImplUiBinder extends UiBinder<Widget, HeaderFinishedViewImpl> {
	}

	interface IStyle extends CssResource {
		String doDismissReview();
	}
}
