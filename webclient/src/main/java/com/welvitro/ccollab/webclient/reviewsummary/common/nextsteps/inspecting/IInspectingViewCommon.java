package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.inspecting;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.INextStepsSubView;

public interface IInspectingViewCommon extends INextStepsSubView, IsWidget, IHasDebugName {

	public abstract void setPresenter(InspectingActivityCommon inspectingActivityCommon);

	/**
	 * Used when the pull request is not ready to merge. The callback must reach the approve
	 * request, or be failed on cancel, so that its spinner ends.
	 */
	public abstract void showCompleteConfirmation(IPullRequestInfo pullRequestInfo, SpinnerCallback callback);

	public abstract void setApproveLabel(String approveExplanation);

	/**
	 * The title becomes the tooltip. hasOpenDefects lets implementations change the button.
	 */
	public abstract void setApproveButtonText(String approveText, boolean hasOpenDefects, String title);

	/**
	 * Called with false and the reason when waiting is not allowed.
	 */
	public abstract void enableWaitButton(boolean b, String string);
}
