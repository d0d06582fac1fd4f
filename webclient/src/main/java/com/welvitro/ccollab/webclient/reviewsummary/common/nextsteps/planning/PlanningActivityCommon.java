/*
 * Presenter for the planning step of a review summary. On start it binds itself to the view and
 * subscribes a listener to the review's moving-on model. That listener forwards the
 * annotate-blocking reason to the view, and start then shows the view. On stop it unsubscribes and
 * detaches itself from the view. Its two actions call the async API with the current review id and
 * send the result through the refresh context's refreshAfter wrapper.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.planning;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackBridge;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubActivity;

public class PlanningActivityCommon extends AbstractNextStepsSubActivity {

	private final IPlanningViewCommon view;

	private final IUnversionedClientApiAsync api;

	private final IErrorHandler errorHandler;

	private final IModelRefreshContext<? extends IUnversionedReviewSummary> context;

	/**
	 * Kept as one field so onStop can remove the same instance that start registered; the adapter
	 * lets it override only the annotate-reason change.
	 */
	private final IReviewMovingOnListener listener = new ReviewMovingOnAdapter() {

		@Override
		public void whyNotAllowedToAnnotateChanged(IReviewMovingOn movingOn, String whyNotAllowedToAnnotate) {
			view.setWhyNotAllowedToAnnotate(whyNotAllowedToAnnotate);
		}
	};

	public PlanningActivityCommon(
			IPlanningViewCommon view,
			IUnversionedClientApiAsync api,
			IErrorHandler errorHandler,
			IModelRefreshContext<? extends IUnversionedReviewSummary> context
	) {
		super(view, context);

		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
		this.context = context;
	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		super.start(panel, eventBus);

		// The presenter is set before the listener is registered and passed to
		// ReviewMovingOnAdapter.init, and the widget is placed in the panel last.
		view.setPresenter(this);

		IReviewMovingOn movingOn = context.getModel().getMovingOn();

		movingOn.addMovingOnListener(listener);
		ReviewMovingOnAdapter.init(movingOn, listener);

		panel.setWidget(view);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The moving-on object is read again from the context rather than cached, so removal
		// depends on it being the same object start subscribed to.
		IReviewMovingOn movingOn = context.getModel().getMovingOn();
		movingOn.removeMovingOnListener(listener);

		// Clearing the presenter leaves the view holding no reference to this activity after stop.
		view.setPresenter(null);
	}

	public void beginReview(SpinnerCallback callback) {
		// Finishes the review phase for the current review id with a null second argument;
		// AsyncCallbackBridge adapts the spinner callback before refreshAfter wraps it.
		api.finishReviewPhase(context.getModel().getReviewId(), null, context.refreshAfter(AsyncCallbackBridge.create(callback)));
	}

	void startAnnotatingPhase(SpinnerCallback callback) {
		// Unlike beginReview, the spinner callback goes to refreshAfter directly; package-private,
		// so the planning view in this package can call it.
		api.startAnnotatingPhase(context.getModel().getReviewId(), context.refreshAfter(callback));
	}
}
