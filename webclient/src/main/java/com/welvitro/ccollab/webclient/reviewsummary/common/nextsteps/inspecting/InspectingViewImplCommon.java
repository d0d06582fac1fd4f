/*
 * Base widget for the inspecting step that leaves the approve button text and wait button state to
 * subclasses. An approve click puts a spinner on the anchor and calls the presenter's
 * checkAndApprove, which may call back showCompleteConfirmation. Confirming there may post the
 * dialog message as a comment and then finishes the phase, while cancelling fails the spinner
 * callback. A wait click goes through changeActivity to the presenter's doWait.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.inspecting;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.common.spinner.impl.AnchorSpinnerBuilder;
import com.welvitro.ccollab.webclient.reviewsummary.common.PullRequestStateHelper;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubView;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.IChangeActivity;

public abstract class InspectingViewImplCommon extends AbstractNextStepsSubView implements IInspectingViewCommon, IHasDebugName, IChangeActivity {


	protected static final String DEFAULT_APPROVE_BUTTON_TEXT = "Complete";
	protected static final String DEFAULT_APPROVE_BUTTON_TOOLTIP = "If you click 'Complete', you are accepting the changes as-is.";

	@UiField
	public Anchor approveButton;
	@UiField
	public Anchor waitButton;


	protected InspectingActivityCommon presenter;


	@Override
	public void setPresenter(InspectingActivityCommon presenter) {
		this.presenter = presenter;
	}


	@Override
	public abstract void setApproveButtonText(String approveText, boolean hasOpenDefects, String title);

	@Override
	public void setApproveLabel(String approveExplanation) {}

	@Override
	public abstract void enableWaitButton(boolean enable, String whyNotAllowedToWait);


	@UiHandler("approveButton")
	public void onApproveButtonClick(ClickEvent clickEvent) {
		// The handler checks the state itself, so clicks on a disabled anchor are ignored.
		if (approveButton.isEnabled())
		{
			AnchorSpinnerBuilder anchorSpinnerBuilder = new AnchorSpinnerBuilder(approveButton);
			anchorSpinnerBuilder.applySpinner();
			presenter.checkAndApprove(new SpinnerCallback(anchorSpinnerBuilder, "Review phase change from inspection"));
		}
	}

	@UiHandler("waitButton")
	public void onWaitButtonClick(ClickEvent clickEvent) {
		if (waitButton.isEnabled())
		{
			changeActivity(ActivityType.Any);
		}
	}



	/**
	 * The activity type is not used, so every call, including the wait button's ActivityType.Any,
	 * ends in doWait.
	 */
	@Override
	public void changeActivity(ActivityType activityType) {
		presenter.doWait();
	}


	public void showCompleteConfirmation(IPullRequestInfo pullRequestInfo, final SpinnerCallback callback) {
		// The same message text is shown in the dialog and, when chat messages are allowed, posted
		// as the review comment.
		final String message = PullRequestStateHelper.getPullRequestStateMessageForComplete(pullRequestInfo);


		final ConfirmDialog dialog = new ConfirmDialog("Complete", message) {
			@Override
			protected void performOk() {
				super.performOk();
				approve(message, callback);
			}

			@Override
			protected void performCancel() {
				super.performCancel();
				// Cancel sends no approve request, so the spinner ends here, as after a failed one.
				callback.onFailure(null);
			}
		};
		dialog.center();
	}


	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);

		approveButton.ensureDebugId(baseID + ".approveButton");
		waitButton.ensureDebugId(baseID + ".waitButton");
	}



	@Override
	protected void setMoveOnEnabled(boolean enabled, String reason, String fieldErrorsMessage) {
		setApproveButton(enabled, reason, fieldErrorsMessage);
	}

	private void setApproveButton(boolean enabled, String reason, String fieldErrorsMessage) {
		String titleText;

		// The tooltip uses the reason first, then field errors, then the default, and empty
		// strings count as missing. For example, a null reason with field errors "Title required"
		// shows "Title required".
		if (!Strings.isNullOrEmpty(reason)) {
			titleText = reason;
		} else if (!Strings.isNullOrEmpty(fieldErrorsMessage)) {
			titleText = fieldErrorsMessage;
		} else {
			titleText = DEFAULT_APPROVE_BUTTON_TOOLTIP;
		}

		approveButton.setEnabled(enabled);
		approveButton.setTitle(titleText);
	}



	private void approve(String message, SpinnerCallback callback) {
		// The comment request is sent before the phase-finishing request, and only when the
		// presenter's option lookup set the flag to true.
		if (presenter.isChatMessageAllowed()) {
			presenter.createComment(message);
		}
		presenter.approve(callback);
	}
}
