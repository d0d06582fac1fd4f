/*
 * Widget for the annotating step with a single begin-review anchor. A click on the enabled anchor
 * puts a spinner on it and hands the annotating phase name, the presenter and the spinner to the
 * inherited beginReview. setMoveOnEnabled drives the anchor's enabled state and tooltip.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.annotating;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.spinner.impl.AnchorSpinnerBuilder;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubView;

public class AnnotatingViewImplCommon extends AbstractNextStepsSubView implements IAnnotatingViewCommon, IHasDebugName {


	@UiField
	public Anchor beginReviewButton;
	
	private AnnotatingActivityCommon presenter;


	@Override
	public String getDebugName() {
		return getClass().getSimpleName();
	}

	@Override
	public void setPresenter(AnnotatingActivityCommon presenter) {
		this.presenter = presenter;
	}



	@UiHandler("beginReviewButton")
	public void onBeginReviewButtonClick(ClickEvent clickEvent) {
		
		// The handler checks the anchor's state itself, so a click on a disabled anchor starts
		// nothing.
		if (beginReviewButton.isEnabled())
		{
			AnchorSpinnerBuilder anchorSpinnerBuilder = new AnchorSpinnerBuilder(beginReviewButton);
			anchorSpinnerBuilder.applySpinner();
			
			beginReview(Phase.ANNOTATING.getName(), presenter, anchorSpinnerBuilder);
		}
	}



	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);

		beginReviewButton.ensureDebugId(baseID + ".beginReviewButton");
	}


	@Override
	protected void setMoveOnEnabled(boolean enabled, String reason, String fieldErrorsMessage)
	{
		setBeginReviewButton(enabled, reason);

	}

	/**
	 * Only reason feeds the tooltip, and fieldErrorsMessage is not passed here. A null or empty
	 * reason falls back to the default text; otherwise the reason is shown as is, e.g. reason
	 * "Waiting" gives title "Waiting".
	 */
	private void setBeginReviewButton(boolean enabled, String reason) {
		String titleText = Strings.isNullOrEmpty(reason) ?
				"Begin review and notify participants that the review has started." : reason; 
		beginReviewButton.setEnabled(enabled);
		beginReviewButton.setTitle(titleText);
	}

	
}
