/*
 * Drives the next-steps panel of a review summary by picking one child activity from the review's
 * phase and the current user's participation, and telling that child why the user may not move on.
 * start registers listeners on the moving-on model and the review summary. Changes to the phase,
 * the need for signatures or the user's assignment state rebuild the child through resetActivity,
 * which swaps the delegate held by the activity wrapper. Local validation events and server-side
 * "why not allowed to finish" text are kept in fields and merged into messages pushed to the child
 * whenever either changes. Subclasses supply the concrete activities through the abstract factory
 * methods.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.activity.ActivityWrapper;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubActivity;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.LocalStateChangedEvent;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public abstract class NextStepsActivityCommon extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>>
{
	/**
	 * Shown when at least one source reported itself invalid without giving its own message.
	 */
	private static final String DEFAULT_ERROR_MESSAGE = "One or more fields in the Review need your attention. Scroll down to see what's wrong.";
	protected final IUnversionedClientSystemGlobals systemGlobals;
	private final INextStepsViewCommon view;
	/**
	 * Holds the current child activity; setChildActivityMoveOnState reads its delegate to forward
	 * move-on messages.
	 */
	private final ActivityWrapper<Activity> activityWrapper = ActivityWrapper.create();
	protected IModelRefreshContext<? extends IUnversionedReviewSummary> context;
	protected IReviewMovingOn model;
	protected final IUnversionedClientApiAsync api;
	protected final IErrorHandler errorHandler;
	protected final PlaceController placeController;

	/**
	 * Both the phase and the needs-signatures flag feed getActivity (visitCompleted reads
	 * isNeedsSignatures), so either change rebuilds the child.
	 */
	private final IReviewMovingOnListener phaseListener = new ReviewMovingOnAdapter()
	{
		@Override
		public void phaseChanged(final IReviewMovingOn movingOn, final Phase phase)
		{
			resetActivity();
		}

		@Override
		public void needSignaturesChanged(final IReviewMovingOn movingOn, final boolean needsSignatures)
		{
			resetActivity();
		}


	};

	/**
	 * Built in the constructor around the current user, so its stateChanged fires for that user's
	 * assignment state and rebuilds the child.
	 */
	private final ReviewParticipantHelper participantHelper;

	/**
	 * Records the event's validity and then calls refreshView, which does nothing in this class.
	 */
	final LocalStateChangedEvent.Handler stateChangedHandler = new LocalStateChangedEvent.Handler()
	{
		@Override
		public void localFieldStateChanged(final LocalStateChangedEvent event)
		{
			setAllowedToMoveOn(event);
			refreshView();
		}
	};

	/**
	 * Only text for ActivityType.Any is kept; text for any other activity type is ignored.
	 */
	private final IReviewMovingOnListener listener = new ReviewMovingOnAdapter()
	{

		@Override
		public void whyNotAllowedToFinishChanged(final IReviewMovingOn movingOn, final ActivityType activityType, final String whyNotAllowedToFinish)
		{
			if (activityType != ActivityType.Any)
				return;

			setWhyNotAllowedToMoveOn(whyNotAllowedToFinish);
		}


	};
	/**
	 * Server-side reason for the Any activity type; cleared to null in onStop.
	 */
	private String whyNotAllowedToMoveOn;
	/**
	 * One message per invalid source; a HashMap, so the order in which getWhyIsNotAllowedToMoveOn
	 * joins them is not fixed.
	 */
	private Map<LocalStateChangedEvent.Source, String> whyIsNotAllowedToMoveOnErrors = Maps.newHashMap();
	/**
	 * Sources that reported invalid without a message; they only produce DEFAULT_ERROR_MESSAGE.
	 */
	private EnumSet<LocalStateChangedEvent.Source> sourcesWithFieldErrors = EnumSet.noneOf(LocalStateChangedEvent.Source.class);

	public NextStepsActivityCommon(final IUnversionedClientSystemGlobals systemGlobals,
								   final INextStepsViewCommon view,
								   final IUnversionedClientApiAsync api,
								   final IErrorHandler errorHandler,
								   final PlaceController placeController)
	{
		this.systemGlobals = systemGlobals;
		this.view = view;
		this.api = api;
		this.errorHandler = errorHandler;
		this.placeController = placeController;
		this.participantHelper = new ReviewParticipantHelper(systemGlobals.getSelf())
		{
			@Override
			public void stateChanged(final AssignmentState state)
			{
				resetActivity();
			}
		};
	}

	@Override
	public void start(final EventBus eventBus, final IModelRefreshContext<? extends IUnversionedReviewSummary> context)
	{
		this.context = context;
		// model is set here and read by resetActivity, getActivity and goToNextReview, so start
		// must run before any of them.
		this.model = context.getModel().getMovingOn();
		view.setPresenter(this);

		model.addMovingOnListener(phaseListener);
		ReviewMovingOnAdapter.init(model, phaseListener);
		model.getReviewSummary().addReviewSummaryListener(participantHelper);
		ReviewSummaryAdapter.init(model.getReviewSummary(), participantHelper);

		// When the current user is not a participant, resetActivity runs here directly, so a child
		// (planning, non-participant or none) is chosen before the wrapper starts.
		if (ReviewParticipantHelper.findParticipant(model.getReviewSummary(), systemGlobals.getSelf()) == null)
		{
			resetActivity();
		}
		activityWrapper.start(view, eventBus);
		// Registered once the child is in place, so the reason text pushed by
		// setWhyNotAllowedToMoveOn has a delegate to reach.
		model.addMovingOnListener(listener);
		ReviewMovingOnAdapter.init(model, listener);
		// Validation events from any source on this bus reach setAllowedToMoveOn.
		eventBus.addHandler(LocalStateChangedEvent.TYPE, stateChangedHandler);
	}

	@Override
	public void onStop(final IModelRefreshContext<? extends IUnversionedReviewSummary> context)
	{
		// Unregisters in roughly the reverse order of start.
		ReviewSummaryAdapter.deInit(model.getReviewSummary(), participantHelper);
		model.getReviewSummary().removeReviewSummaryListener(participantHelper);
		model.removeMovingOnListener(listener);
		model.removeMovingOnListener(phaseListener);

		// Clears the server reason and pushes the cleared state to the child before the wrapper
		// stops it.
		setWhyNotAllowedToMoveOn(null);
		activityWrapper.onStop();
		view.setPresenter(null);
		model = null;
	}

	/**
	 * A null child (rejected, cancelled, or completed with nothing to do) shows the empty widget.
	 * A new child is given the current move-on messages at once, since it was not there when they
	 * were last pushed.
	 */
	private void resetActivity()
	{
		Activity activity = getActivity();
		activityWrapper.changeDelegate(activity);
		if (activity == null)
		{
			view.setEmptyWidget();
		}
		else
		{
			setChildActivityMoveOnState(activity);
		}
	}

	private boolean isReviewCreator(final IReviewSummary reviewSummary)
	{
		return systemGlobals.getSelf().equals(reviewSummary.getGeneralInfo().getCreator());
	}

	public abstract Activity createPlanningActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createAnnotateActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createInspectActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createWaitingActivityFactory(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createApprovedActivityFactory(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createSignActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createReworkActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createNonParticipantActivity(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createReworkNonAuthorActivityFactory(IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	public abstract Activity createFinishedActivityFactory(final IModelRefreshContext<? extends IUnversionedReviewSummary> context);

	/**
	 * Example: a reviewer who is not the creator and is not a participant in Annotating gets the
	 * non-participant activity. A creator who is not a participant passes this check but still
	 * gets it in Inspecting, Rework or Completed, because those visitors test selfParticipant
	 * again. In Annotating they get the annotate activity.
	 */
	private Activity getActivity()
	{
		final IReviewParticipant selfParticipant = ReviewParticipantHelper.findParticipant(model.getReviewSummary(), systemGlobals.getSelf());
		// assignmentState is null only when selfParticipant is null, and visitInspecting tests
		// selfParticipant before reading it.
		final AssignmentState assignmentState = selfParticipant == null ? null : selfParticipant.getState();

		if (selfParticipant == null && model.getPhase() != Phase.PLANNING && !isReviewCreator(model.getReviewSummary()))
		{
			return createNonParticipantActivity(context);
		}

		return model.getPhase().accept(new Phase.IPhaseVisitor<Activity>()
		{
			@Override
			public Activity visitPlanning()
			{
				return createPlanningActivity(context);
			}

			@Override
			public Activity visitRejected()
			{
				return null;
			}

			@Override
			public Activity visitAnnotating()
			{
				return createAnnotateActivity(context);
			}

			@Override
			public Activity visitCancelled()
			{
				return null;
			}

			@Override
			public Activity visitInspecting()
			{
				if (selfParticipant == null)
					return createNonParticipantActivity(context);

				// Waiting gives the waiting activity; finished or reworked gives the approved one;
				// any other state is still inspecting.
				if (assignmentState.isWaiting())
				{
					return createWaitingActivityFactory(context);
				}
				else if (assignmentState.isFinished() || assignmentState.isReworked())
					return createApprovedActivityFactory(context);
				else
					return createInspectActivity(context);
			}

			@Override
			public Activity visitRework()
			{
				if (selfParticipant == null)
					return createNonParticipantActivity(context);

				if (selfParticipant.getRole().isAuthor())
					return createReworkActivity(context);
				else
					return createReworkNonAuthorActivityFactory(context);
			}

			@Override
			public Activity visitCompleted()
			{
				if (selfParticipant == null)
					return createNonParticipantActivity(context);

				// Checked first, so an author with no signatures needed finishes. An author when
				// signatures are needed gets the sign activity. A non-author who is not required
				// to sign, when no signatures are needed, gets null.
				if (selfParticipant.getRole().isAuthor() && !model.isNeedsSignatures())
					return createFinishedActivityFactory(context);

				if (selfParticipant.getRole().isRequiredToSign() || model.isNeedsSignatures())
					return createSignActivity(context);
				else
					return null;

			}
		});
	}

	/**
	 * Fetches dashboard data and collects, in order, the review ids of action items that have an
	 * id and are not of a terminal-review type. It then navigates to the review after the current
	 * one. The callback receives text only when there is no next review; failures go to the error
	 * handler's default handling.
	 */
	public void goToNextReview(final SuccessCallback<String> callback)
	{
		api.getDashboardData(false, true, errorHandler.<IDashboardData>defaultError(new SuccessCallback<IDashboardData>()
		{
			@Override
			public void onSuccess(IDashboardData result)
			{
				List<? extends IUnversionedActionItem> actionItems = result.getActionItems();
				final List<Integer> reviews = Lists.newArrayListWithExpectedSize(actionItems.size());
				for (IActionItem actionItem : actionItems)
				{
					Integer reviewId = actionItem.getReviewId();
					if (reviewId == null)
						continue;
					if (actionItem.getType().isTerminalReview())
						continue;
					reviews.add(reviewId);
				}
				// If the current review is not in the list, indexOf gives -1, so the first listed
				// review is opened. Example: ids [7, 12, 15] with current 12 opens 15. With
				// current 15, next index 3 >= 3 reports "last of the 3 Reviews". An empty list
				// reports the no-reviews message.
				int reviewIndex = reviews.indexOf(model.getReviewSummary().getReviewId());
				int nextReviewIndex = reviewIndex + 1;
				if (nextReviewIndex >= reviews.size())
				{
					if (reviews.isEmpty())
						callback.onSuccess("You have no next Review because there are no Reviews in your Action Items list.");
					else if (reviews.size() == 1)
						callback.onSuccess("You have no next Review - this Review is the only one on your Action Items list.");
					else
						callback.onSuccess("You have no next Review - this Review is the last of the " + reviews.size() + " Reviews in your Action Items list.");
				}
				else
				{
					placeController.goTo(new ReviewSummaryPlace(reviews.get(nextReviewIndex)));
				}
			}
		}));
	}

	/**
	 * A valid event clears its source from both collections. An invalid one with a message only
	 * stores the message, so a source already marked as a field error stays marked.
	 */
	private void setAllowedToMoveOn(final LocalStateChangedEvent stateChangedEvent)
	{
		if (stateChangedEvent.isValid)
		{
			sourcesWithFieldErrors.remove(stateChangedEvent.source);
			whyIsNotAllowedToMoveOnErrors.remove(stateChangedEvent.source);
		}
		else
		{
			if (Strings.isNullOrEmpty(stateChangedEvent.message))
				sourcesWithFieldErrors.add(stateChangedEvent.source);
			else
				whyIsNotAllowedToMoveOnErrors.put(stateChangedEvent.source, stateChangedEvent.message);
		}
		setChildActivityMoveOnState();
	}

	/**
	 * Precedence is: joined local messages, then the default field message, then the server
	 * reason. Example: one source with message "A" and another with a bare field error returns
	 * "A"; the field error reaches the child separately through getFieldErrorsMessage.
	 */
	private String getWhyIsNotAllowedToMoveOn()
	{
		if (whyIsNotAllowedToMoveOnErrors.isEmpty() && sourcesWithFieldErrors.isEmpty())
			return whyNotAllowedToMoveOn;

		if (!whyIsNotAllowedToMoveOnErrors.isEmpty())
			return Joiner.on("\n").join(whyIsNotAllowedToMoveOnErrors.values());
		else
			return DEFAULT_ERROR_MESSAGE;
	}

	private String getFieldErrorsMessage()
	{
		return sourcesWithFieldErrors.isEmpty() ? null : DEFAULT_ERROR_MESSAGE;
	}

	private void setWhyNotAllowedToMoveOn(final String whyNotAllowedToMoveOn)
	{
		this.whyNotAllowedToMoveOn = whyNotAllowedToMoveOn;
		setChildActivityMoveOnState();
	}

	/**
	 * instanceof is false for null, so a missing delegate or a child that is not a next-steps
	 * sub-activity is skipped.
	 */
	private void setChildActivityMoveOnState(final Object childActivity)
	{
		if (childActivity instanceof AbstractNextStepsSubActivity)
		{
			AbstractNextStepsSubActivity abstractNextStepsSubActivity = (AbstractNextStepsSubActivity)childActivity;
			abstractNextStepsSubActivity.setWhyNotAllowedToMoveOn(getWhyIsNotAllowedToMoveOn(), getFieldErrorsMessage());
		}
	}

	private void setChildActivityMoveOnState()
	{
		setChildActivityMoveOnState(activityWrapper.getDelegate());
	}

	/**
	 * Hook run after each local state event; empty here, so subclasses may override it.
	 */
	public void refreshView()
	{
	}
}
