/*
 * Drives a review-header activity built on the shared reviewed-step activity. The constructor
 * gives the view the author role name and the defects label. start registers a listener that
 * forwards finish-permission changes to the inherited status update. changeCondition sends a wait
 * request for the review, with a callback produced by the refresh context around the default error
 * handler, and then resets the view's change-activity button title. approve is deliberately empty.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reworknonauthor;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.AbstractReviewedActivity;

public class HeaderReworkNonAuthorActivity extends AbstractReviewedActivity {

	public interface HeaderReworkNonAuthorActivityFactory {
		HeaderReworkNonAuthorActivity create(IModelRefreshContext<? extends IUnversionedReviewSummary> context);
	}

	private final IHeaderReworkNonAuthorView view;

	/**
	 * Kept as a field so this one instance is handed to super.start; only the finish-permission
	 * callback is overridden, and the other callbacks keep the adapter's behaviour.
	 */
	private final IReviewMovingOnListener reworkStatesListener = new ReviewMovingOnAdapter() {

		@Override
		public void whyNotAllowedToFinishChanged(IReviewMovingOn movingOn, ActivityType activityType,
				String whyNotAllowedToFinish) {
			updateActivityStatus(movingOn, activityType, whyNotAllowedToFinish);
		}

	};

	@Inject
	public HeaderReworkNonAuthorActivity(final IHeaderReworkNonAuthorView view, IUnversionedClientSystemGlobals systemGlobals,
			IUnversionedClientApiAsync api, IErrorHandler callbackFactory, PlaceController placeController,
			@Assisted IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super(view, systemGlobals, api, callbackFactory, placeController, context);
		this.view = view;
		
		// Reads the author role name from the model's moving-on data;
		// HeaderReworkNonAuthorViewImpl substitutes its default when the name is null or empty.
		view.setAuthorLabelText(context.getModel().getMovingOn().getAuthorRoleName());
		view.setDefectsLabelText(systemGlobals.getDefectsLabelPlural());
	}

	@Override
	public void start(final AcceptsOneWidget panel, final EventBus eventBus) {
		// Uses the inherited three-argument start so that the rework listener is included.
		super.start(panel, eventBus, reworkStatesListener);
	}

	@Override
	public void changeCondition(ActivityTypeSpec activityTypeSpec) {
		
		// Sends the wait request for this review and activity type; the callback comes from the
		// refresh context wrapping the default error handler.
		this.api.waitReview(model.getReviewSummary().getReviewId(), activityTypeSpec,
				this.context.refreshAfter(this.errorHandler.defaultError()));
		// Runs as soon as the request is sent, not when its callback fires.
		this.view.resetChangeActivityButtonTitle();
	}
	
	/**
	 * Left empty, so approve calls on this activity have no effect.
	 */
	@Override
	public void approve() {
		 // Do nothing
	}
}
