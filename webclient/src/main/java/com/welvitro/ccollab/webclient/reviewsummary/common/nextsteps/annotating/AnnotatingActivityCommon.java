/*
 * Presenter for the annotating step of a review's next steps. start makes it the view's presenter
 * and puts the view in the panel, and onStop detaches it from the view. beginReview, called from
 * the view, asks the server to finish the current phase for the model's review and runs its
 * callback through the shared model context.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.annotating;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackBridge;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubActivity;

public class AnnotatingActivityCommon extends AbstractNextStepsSubActivity {


	private final IAnnotatingViewCommon view;
	

	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;

	public AnnotatingActivityCommon(IAnnotatingViewCommon view, IUnversionedClientApiAsync api, IErrorHandler errorHandler,
			@Assisted IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super(view, context);
		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		super.start(panel, eventBus);
		view.setPresenter(this);
		panel.setWidget(view);
	}

	@Override
	public void onStop() {
		super.onStop();
		view.setPresenter(null);
	}

	public void beginReview(SpinnerCallback callback)
	{
		// The spinner callback is bridged to an async callback and wrapped by refreshAfter before
		// the request is sent; the second argument is passed as null.
		api.finishReviewPhase(context.getModel().getReviewId(), null, context.refreshAfter(AsyncCallbackBridge.create(callback)));
	}
	
}
