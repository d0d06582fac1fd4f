/*
 * Presenter for the inspecting step. start makes it the view's presenter, subscribes a moving-on
 * listener so explanation and wait-permission changes reach the view, and shows the view; onStop
 * undoes both. Approve clicks reach checkAndApprove, which fetches pull request info and either
 * finishes the phase at once or asks the view to confirm. doWait, approve and createComment each
 * send one request for the model's review id with the callback wrapped by refreshAfter.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.inspecting;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackBridge;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubActivity;

public class InspectingActivityCommon extends AbstractNextStepsSubActivity {

	protected final IModelRefreshContext<? extends IUnversionedReviewSummary> context;

	private final IInspectingViewCommon view;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;

	/**
	 * The label always follows the explanation. The button text changes only when the model
	 * supplies non-empty approve text, and the explanation then becomes the button's tooltip.
	 */
	private final IReviewMovingOnListener listener = new ReviewMovingOnAdapter() {
		@Override
		public void explanationChanged(IReviewMovingOn movingOn, String newExplanation) {
			view.setApproveLabel(newExplanation);

			if (!Strings.isNullOrEmpty(movingOn.getApproveText())) {
				view.setApproveButtonText(movingOn.getApproveText(), movingOn.getReviewSummary().hasOpenDefects(),
						newExplanation);
			}
		}

		@Override
		public void whyNotAllowedToWaitChanged(IReviewMovingOn movingOn, ActivityType whoToWaitFor,
				String whyNotAllowedToWait) {
			// Only a non-empty reason for a wait on someone other than the author disables the
			// wait button, and nothing in this listener enables it again.
			if (!whoToWaitFor.equals(ActivityType.Author) && !Strings.isNullOrEmpty(whyNotAllowedToWait)) {
				view.enableWaitButton(false, whyNotAllowedToWait);
			}
		}
	};
	/**
	 * This stays false until the option lookup in getChatMessageAllowed succeeds. The view reads
	 * it before posting the confirmation message as a comment.
	 */
	private boolean chatMessageAllowed = false;

	public InspectingActivityCommon(IInspectingViewCommon view, IUnversionedClientApiAsync api,
			IErrorHandler errorHandler, IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super(view, context);
		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
		this.context = context;
	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		super.start(panel, eventBus);
		view.setPresenter(this);

		// The listener is subscribed here and removed in onStop, so the model stops updating this
		// view once the activity ends.
		context.getModel().getMovingOn().addMovingOnListener(listener);
		ReviewMovingOnAdapter.init(context.getModel().getMovingOn(), listener);

		panel.setWidget(view);
	}

	@Override
	public void onStop() {
		super.onStop();
		context.getModel().getMovingOn().removeMovingOnListener(listener);
		view.setPresenter(null);
	}

	public void doWait() {
		api.waitReview(context.getModel().getReviewId(), null, context.refreshAfter(errorHandler.defaultError()));
	}

	public void approve(SpinnerCallback callback) {
		api.finishReviewPhase(context.getModel().getReviewId(), null, context.refreshAfter(AsyncCallbackBridge.create(callback)));
	}

	public void checkAndApprove(final SpinnerCallback spinnerCallback) {
		AsyncCallback<IPullRequestInfo> callback = new AsyncCallback<IPullRequestInfo>() {
			@Override
			public void onFailure(Throwable caught) {
				errorHandler.defaultError(spinnerCallback).onFailure(caught);
			}

			@Override
			public void onSuccess(IPullRequestInfo pr) {
				// Any one of conflicts, an out-of-date branch or unfinished builds sends the user
				// to the confirmation dialog with the same spinner callback. Only a pull request
				// with none of the three is approved directly.
				if (pr.hasConflicts() || pr.isBranchIsOutOfDate() || pr.hasUnfinishedBuilds())
				{
					// The option lookup is async and starts just before the dialog opens, so if
					// the user confirms before it returns, the earlier value is used.
					getChatMessageAllowed();
					view.showCompleteConfirmation(pr, spinnerCallback);	
				}
				else
				{
					approve(spinnerCallback);
				}
			}
		};
		api.getPullRequestInfoForMerge(context.getModel().getReviewId(), context.ifActive(callback));
	}

	public void createComment(String text) {
		api.createComment(context.getModel().getReviewId(), text, context.refreshAfter(errorHandler.defaultError()));
	}

	boolean isChatMessageAllowed() {
		return chatMessageAllowed;
	}
	
	private void getChatMessageAllowed() {
		 api.getVMOption("com.welvitro.web.review.enable.auto.merge.not.allowed.chat.message",
					new AsyncCallback<String>() {
						public void onFailure(Throwable caught) {
						}

						public void onSuccess(String result) {
							// parseBoolean gives true only for "true" in any letter case; any
							// other text, including null, gives false, and a failed lookup keeps
							// the previous value.
							chatMessageAllowed = Boolean.parseBoolean(result);
						}
					});
	}
	
}
