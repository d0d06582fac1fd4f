package com.welvitro.ccollab.webclient.reviewsummary.header.finished;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.finished.AbstractFinishedActivity;

public class HeaderFinishedActivity extends AbstractFinishedActivity {
	private final IHeaderFinishedView view;
	private final IUnversionedClientApiAsync api;
	private final PlaceController placeController;
	private final IErrorHandler errorHandler;
	private final IModelRefreshContext<? extends IUnversionedReviewSummary> context;
	private final ReviewSummaryAdapter listener = new ReviewSummaryAdapter() {
		@Override
		public void isCommitTodoChanged(IReviewSummary reviewSummary, boolean isCommitTodo) {
			view.setDismissReviewButtonEnabled(isCommitTodo);
		}
	};

	@Inject
	public HeaderFinishedActivity(final IHeaderFinishedView view, final IUnversionedClientApiAsync api, final PlaceController place, final IErrorHandler errorHandler, @Assisted final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		this.view = view;
		this.api = api;
		this.placeController = place;
		this.errorHandler = errorHandler;
		this.context = context;
	}

	@Override
	public void start(final AcceptsOneWidget panel, final EventBus eventBus) {
		view.setPresenter(this);
		context.getModel().addReviewSummaryListener(listener);
		// Runs right after the listener is added, and is paired with deInit in onStop.
		ReviewSummaryAdapter.init(context.getModel(), listener);
		panel.setWidget(view);
	}

	@Override
	public void onStop() {
		context.getModel().removeReviewSummaryListener(listener);
		ReviewSummaryAdapter.deInit(context.getModel(), listener);
		// Detaches the view from this activity once it has stopped.
		view.setPresenter(null);
	}

	@Override
	public void dismissReview() {
		// The review id is read from the current model at click time, and the callback comes from
		// the context's refreshAfter wrapped around the default error handler.
		api.dismissCommitTodo(context.getModel().getReviewId(), context.refreshAfter(errorHandler.defaultError()));
	}

	/**
	 * Assisted-inject factory: the caller supplies only the refresh context, and the injector
	 * provides the view, API, place controller and error handler.
	 */
	public interface HeaderFinishedActivityFactory {
		public HeaderFinishedActivity create(final IModelRefreshContext<? extends IUnversionedReviewSummary> context);
	}
}
