/*
 * Base presenter for the reviewed step: it binds a view of activity-type buttons to the review's
 * moving-on model, which is captured once in the constructor. Start registers a caller-supplied
 * states listener, plus a participant-helper listener on the review summary that pushes activity
 * types into the view, and then shows the view. onStop unregisters both listeners, then resets and
 * detaches the view. updateActivityStatus turns a type and a blocking reason into a button's
 * enabled state and tooltip. Subclasses implement the condition change and approval.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubActivity;

public abstract class AbstractReviewedActivity extends AbstractNextStepsSubActivity {

	protected final IReviewedView view;
	protected final IReviewMovingOn model;
	protected final IModelRefreshContext<? extends IUnversionedReviewSummary> context;
	protected final IUnversionedClientApiAsync api;
	protected final IErrorHandler errorHandler;
	protected final IUnversionedClientSystemGlobals systemGlobals;
	protected final PlaceController placeController;
	/**
	 * Built with systemGlobals.getSelf(); when stateChanged gives a state with an activity type,
	 * that type is selected in the view, while a null state or type leaves the view unchanged.
	 */
	private final ReviewParticipantHelper valueListener;
	
	/**
	 * Supplied on each start and kept so onStop can remove the same listener.
	 */
	protected IReviewMovingOnListener statesListener;
	
	
	public AbstractReviewedActivity(IReviewedView view, IUnversionedClientSystemGlobals systemGlobals, IUnversionedClientApiAsync api, IErrorHandler errorHandler, PlaceController placeController, IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super(null, null);
		this.view = view;
		this.context = context;
		// Read once here, so start and onStop add and remove listeners on the same instance.
		this.model = context.getModel().getMovingOn();
		this.api = api;

		this.errorHandler = errorHandler;
		this.systemGlobals = systemGlobals;
		this.placeController = placeController;

		valueListener = new ReviewParticipantHelper(systemGlobals.getSelf()) {
			@Override
			public void stateChanged(AssignmentState state) {
				ActivityType activityType = state == null ? null : state.getActivityType();
				if (activityType != null) {
					view.setValue(activityType);
				}
			}
		};
	}

	public String getAuthorRoleName() {
		return model.getAuthorRoleName();
	}
	
	/**
	 * The given listener is stored, registered and passed to ReviewMovingOnAdapter.init before the
	 * view is shown.
	 */
	public void start(AcceptsOneWidget panel, EventBus eventBus, IReviewMovingOnListener statesListener) {
		this.statesListener = statesListener;
		
		// initialize the view based on our model's current state.
		view.setPresenter(this);
		model.addMovingOnListener(statesListener);
		ReviewMovingOnAdapter.init(model, statesListener);
		
		// also subscribe to changes to the reviewed activity.
		model.getReviewSummary().addReviewSummaryListener(valueListener);
		ReviewSummaryAdapter.init(model.getReviewSummary(), valueListener);
		
		// display the passed-in view
		panel.setWidget(view);
	}

	@Override
	public void onStop() {
		// Removes the two listeners start added, then resets the view before clearing its
		// presenter.
		model.removeMovingOnListener(statesListener);
		model.getReviewSummary().removeReviewSummaryListener(valueListener);
		view.reset();
		view.setPresenter(null);
	}

	public void updateActivityStatus(IReviewMovingOn movingOn, ActivityType activityType, String whyNotAllowed) {
		// Enabled only when no reason is given; e.g. reason "Locked" disables that type's button
		// with tooltip "Locked", while null or empty enables it with the type's display name for
		// the author role.
		boolean enabled = Strings.isNullOrEmpty(whyNotAllowed);
		String tooltip = enabled ? activityType.getDisplayName(model.getAuthorRoleName()) : whyNotAllowed;
		view.init(activityType, enabled, tooltip);
	}

	/**
	 * Does nothing; in this class the buttons' state is set only through updateActivityStatus.
	 */
	@Override
	public void setWhyNotAllowedToMoveOn(String whyNot, String fieldErrorsMessage) {
		
	}

	/**
	 * The view calls this with the spec mapped from the clicked activity type.
	 */
	public abstract void changeCondition(ActivityTypeSpec activityTypeSpec);
	
	public abstract void approve();
}
