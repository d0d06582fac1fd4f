/*
 * Planning view with two anchors: one begins the review and one starts the annotating phase. Their
 * enabled state and tooltip come from two sources: the move-on update from the base view, and the
 * annotate-blocking reason pushed by PlanningActivityCommon. The last field-errors message is
 * cached so that either update can recompute the annotate button. Clicks on an enabled anchor put
 * a spinner on it and hand the action to the presenter.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.planning;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.common.spinner.impl.AnchorSpinnerBuilder;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubView;

public class PlanningViewImplCommon extends AbstractNextStepsSubView implements IPlanningViewCommon, IHasDebugName {
	/**
	 * Tooltip used when no reason is given for blocking the begin action.
	 */
	public static final String BEGIN_REVIEW_TITLE_TEXT = "Begin review and notify participants that the review has started.";
	/**
	 * Built once at class load from the phase names; it becomes the annotate tooltip when
	 * annotating is allowed.
	 */
	private static final String MESSAGE_ANNOTATION_PHASE_DESCRIPTION =
			"The " + Phase.ANNOTATING.getName() + " phase is an opportunity to make comments and add materials to the review before " +
					Phase.INSPECTING.getName() + " begins. " + " Participants and any review pool groups will be notified and invited to participate.";

	@UiField
	public Anchor beginReviewButton;

	@UiField
	public Anchor startAnnotatingButton;

	private PlanningActivityCommon presenter;

	/**
	 * Latest annotate-blocking reason; setStartAnnotatingButton combines it with the cached field
	 * errors.
	 */
	private String whyNotAllowedToAnnotate;

	/**
	 * Cached by setMoveOnEnabled, so a later setWhyNotAllowedToAnnotate recomputes with the
	 * current field errors instead of dropping them.
	 */
	private String lastFieldErrorsMessage;

	@Override
	public String getDebugName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void setPresenter(PlanningActivityCommon presenter) {
		this.presenter = presenter;
	}

	@Override
	public void setWhyNotAllowedToAnnotate(String whyNotAllowedToAnnotate) {
		// Stores the value and refreshes the button with the last known field errors.
		this.whyNotAllowedToAnnotate = whyNotAllowedToAnnotate;
		setStartAnnotatingButton(lastFieldErrorsMessage);
	}

	@UiHandler("beginReviewButton")
	public void onBeginReviewButtonClick(ClickEvent clickEvent) {
		// A click acts only while the anchor is enabled; the spinner is applied before the request
		// so it shows while the call runs.
		if (beginReviewButton.isEnabled()) {
			AnchorSpinnerBuilder anchorSpinnerBuilder = new AnchorSpinnerBuilder(beginReviewButton);
			anchorSpinnerBuilder.applySpinner();
			// Delegates to the base view's beginReview with the planning phase name, the presenter
			// and the spinner builder.
			beginReview(Phase.PLANNING.getName(), presenter, anchorSpinnerBuilder);
		}
	}

	@UiHandler("startAnnotatingButton")
	public void onStartAnnotatingButtonClick(ClickEvent clickEvent) {
		if (startAnnotatingButton.isEnabled()) {
			AnchorSpinnerBuilder anchorSpinnerBuilder = new AnchorSpinnerBuilder(startAnnotatingButton);
			anchorSpinnerBuilder.applySpinner();
			// The SpinnerCallback carries the spinner and a label for this action; the presenter
			// is set between the activity's start and stop.
			presenter.startAnnotatingPhase(new SpinnerCallback(anchorSpinnerBuilder, "Annotate the review"));
		}
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);

		// Debug ids are derived from the base id, e.g. base "x" gives "x.beginReviewButton".
		beginReviewButton.ensureDebugId(baseID + ".beginReviewButton");
		startAnnotatingButton.ensureDebugId(baseID + ".startAnnotatingButton");
	}

	@Override
	protected void setMoveOnEnabled(boolean isMoveOnEnabled, String whyNot, String fieldErrorsMessage) {
		setBeginReviewButton(isMoveOnEnabled, whyNot);
		// Cached before recomputing, so setWhyNotAllowedToAnnotate can reuse it.
		lastFieldErrorsMessage = fieldErrorsMessage;
		setStartAnnotatingButton(fieldErrorsMessage);
	}

	private void setBeginReviewButton(boolean isBeginReviewEnabled, String whyNotAllowedToBeginReview) {
		// A null or empty reason falls back to the default title even when the button is disabled;
		// e.g. (false, "") disables it with BEGIN_REVIEW_TITLE_TEXT as tooltip.
		String titleText = Strings.isNullOrEmpty(whyNotAllowedToBeginReview) ? BEGIN_REVIEW_TITLE_TEXT : whyNotAllowedToBeginReview;
		beginReviewButton.setEnabled(isBeginReviewEnabled);
		beginReviewButton.setTitle(titleText);
	}

	private void setStartAnnotatingButton(String fieldErrorsMessage) {
		// Field errors take precedence over the annotate reason, and the button is enabled only if
		// both are null or empty. E.g. errors "" with reason "R" gives a disabled button titled
		// "R". Errors "E" gives a disabled button titled "E" whatever the reason. Both null gives
		// an enabled button with the phase description.
		String errorMessage = Strings.isNullOrEmpty(fieldErrorsMessage) ? whyNotAllowedToAnnotate : fieldErrorsMessage;
		boolean isAllowedToAnnotate = Strings.isNullOrEmpty(errorMessage);

		startAnnotatingButton.setEnabled(isAllowedToAnnotate);
		startAnnotatingButton.setTitle(isAllowedToAnnotate ? MESSAGE_ANNOTATION_PHASE_DESCRIPTION : errorMessage);
	}
}
