/*
 * Presents a review's general information (title, creator, role, phase, completion and reject
 * reason, plus editable deadline, upload/access restriction, title, group, template and custom
 * fields) by relaying model changes to the view. The constructor builds the role helper and
 * registers one sub-activity per editable field. doStart reads the model from the refresh context,
 * registers listeners and calls each adapter's init so current values reach the view at once.
 * onStop, given the same context, removes those listeners before the superclass stops.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.CustomFieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldTargetActivity;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.LocalStateChangedEvent;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class GeneralInfoActivity extends FieldTargetActivity {
//beginregion members

	private final IGeneralInfoView view;
	/**
	 * Released in onStop through removeHandler.
	 */
	private MultiHandlerRegistration handlers;

//endregion members

//beginregion constructor

	@Inject
	public GeneralInfoActivity(IGeneralInfoView view, CustomFieldActivity.ICustomFieldActivityFactory customFieldActivityFactory, IUnversionedClientSystemGlobals systemGlobals, IHtmlLinkifier linkifier,
	                           IUnversionedClientApiAsync api,
	                           IErrorHandler errorHandler, ITimerFactory timerFactory) {
		super(view, customFieldActivityFactory, systemGlobals, linkifier, errorHandler);
		this.view = view;
		handlers = new MultiHandlerRegistration();
		// Shows the current user's role and assignment state. A null role means the user is not a
		// participant, so the state is cleared along with it.
		roleHelper = new ReviewParticipantHelper(systemGlobals.getSelf()) {
			@Override
			public void roleChanged(IRole role) {
				if (role == null) {
					view.setRole("(not participating)");
					view.setState(null);
				}
				else {
					view.setRole(role.getName());
				}
			}

			@Override
			public void stateChanged(AssignmentState state) {
				if (state == null) {
					view.setState(null);
				}
				else {
					// The state text depends on the author role name from the moving-on model, so
					// this needs a started context.
					view.setState(state.getDescription(context.getModel().getMovingOn().getAuthorRoleName()));
				}
			}
		};

		// The user's date-time format is fetched asynchronously through the API; failures go to
		// the error handler.
		DateUtils.setUserDateTimeFormatFromApi(view, api, errorHandler);
		view.setGroupLabel(systemGlobals.getGroupLabelSingular());

		// Each addField registers a sub-activity bound to its own view widget; the field
		// activities share the timer factory, API, error handler and linkifier.
		addField(new DeadlineFieldActivity(view.getDeadlineField(), timerFactory, systemGlobals, api, errorHandler, linkifier));
		addField(new RestrictUploadFieldActivity(view.getRestrictUploadsField(), timerFactory, systemGlobals, api, errorHandler, linkifier));
		addField(new RestrictAccessFieldActivity(view.getReviewAccessField(), timerFactory, systemGlobals, api, errorHandler, linkifier));
		addField(new TitleFieldActivity(view.getTitleField(), timerFactory, api, errorHandler, linkifier));
		// Group saves route the blocking progress indicator to the whole view; this override only
		// shows it.
		addField(new GroupFieldActivity(view.getGroupField(), timerFactory, systemGlobals, api, errorHandler, linkifier) {
			@Override
			void showBlockingSaveProgress() {
				view.showBlockingSaveProgress();
			}
		});
		// Template saves both show and hide the view-wide blocking progress indicator.
		addField(new TemplateFieldActivity(view.getTemplateField(), timerFactory, api, errorHandler, linkifier) {
			@Override
			void showBlockingSaveProgress() {
				view.showBlockingSaveProgress();
			}

			@Override
			void hideBlockingSaveProgress() {
				view.hideBlockingSaveProgress();
			}
		});
	}

//endregion constructor

//beginregion public methods

	public void resetTitle() {
		// Restores the header from the model's stored title, discarding any unsaved text shown in
		// the header.
		String title = context.getModel().getGeneralInfo().getTitle();
		setTitle(title);
	}

//endregion public methods

//beginregion protected methods

	@Override
	protected void doStart() {
		view.setPresenter(this);
		// All model objects come from the refresh context, so it must be set before doStart runs.
		final IReviewGeneralInfo model = context.getModel().getGeneralInfo();
		IReviewSummary reviewSummary = model.getReviewSummary();
		IReviewMovingOn movingOn = reviewSummary.getMovingOn();
		IReviewTemplate template = model.getTemplate();
		IUser creator = model.getCreator();

		//create custom fields
		addCustomFields(model, template.getReviewCustomFields(), null, CustomFieldLayout.HORIZONTAL);

		model.addReviewGeneralInfoListener(listener);
		// The listener only receives later changes; init pushes the current values through it so
		// the view starts filled in.
		ReviewGeneralInfoAdapter.init(model, listener);
		view.setCreated(creator.getDisplayName(), model.getCreationDate());

		// The group is editable only when both hold: the group is synced from a remote system and
		// the review has a "PR" remote system item.
		view.setGroupEditable(context.getModel().getGeneralInfo().getGroup().isSyncedFromRemoteSystem() && reviewCreatedByRemoteSystem());
		// Starts at "(not participating)"; the adapter init on the next lines reports the real
		// role if there is one.
		roleHelper.roleChanged(null);
		reviewSummary.addReviewSummaryListener(roleHelper);
		ReviewSummaryAdapter.init(reviewSummary, roleHelper);
		movingOn.addMovingOnListener(phaseChangeListener);

		ReviewMovingOnAdapter.init(movingOn, phaseChangeListener);
		view.doLayout();
	}

	/**
	 * Returns true at the first remote system item whose type is "PR"; an empty list gives false.
	 */
	private boolean reviewCreatedByRemoteSystem() {
		ArrayList<? extends IRemoteSystemItem> remoteSystemItems = context.getModel().getRemoteSystemItems();
		for (IRemoteSystemItem remoteSystemItem : remoteSystemItems) {
			if (remoteSystemItem.getRemoteSystem().getType().equals("PR")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected LocalStateChangedEvent.Source getSource() {
		return LocalStateChangedEvent.Source.GENERAL_INFO;
	}

	@Override
	protected void saveCustomField(IUnversionedClientApiAsync api, IUnversionedReviewSummary model, CustomField bean, IUser user, AsyncCallback<Void> callback) {
		// When the context field is null, the review id is read through getContext() instead.
		if (context == null) {
			api.setReviewCustomField(getContext().getModel().getReviewId(), bean, callback);
		}
		else {
			api.setReviewCustomField(context.getModel().getReviewId(), bean, callback);
		}
	}

	@Override
	public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		// Uses the context passed in rather than the field, so cleanup reads the same model that
		// doStart attached to.
		IReviewGeneralInfo model = context.getModel().getGeneralInfo();
		// Undoes, step for step, the registrations made in doStart; super.onStop runs last so the
		// base class tears down after this subclass.
		removeCustomFields(model, model.getTemplate().getReviewCustomFields());
		handlers.removeHandler();
		model.removeReviewGeneralInfoListener(listener);
		ReviewSummaryAdapter.deInit(model.getReviewSummary(), roleHelper);
		model.getReviewSummary().removeReviewSummaryListener(roleHelper);
		model.getReviewSummary().getMovingOn().removeMovingOnListener(phaseChangeListener);
		// Releases the linkified reject-reason text registered by the general-info listener.
		linkifier.unregisterUserText(view.getRejectReason());
		view.setPresenter(null);
		super.onStop(context);
	}

//endregion protected methods

//beginregion private methods

	final private ReviewParticipantHelper roleHelper;
	/**
	 * Created through GWT deferred binding; setTitle does nothing while it is null.
	 */
	private static DocumentTitleMessage documentTitleMessage = GWT.create(DocumentTitleMessage.class);

	private void setTitle(String title) {
		if (documentTitleMessage == null) {
			return;
		}
		// The header combines the review id with the given title through the message interface.
		int reviewId = context.getModel().getReviewId();
		String browserTitle = documentTitleMessage.getTitle(reviewId, title);
		view.setTitleHeader(browserTitle);
	}

//endregion private methods

//beginregion listeners

	private final IReviewGeneralInfoListener listener = new ReviewGeneralInfoAdapter() {
		@Override
		public void titleChanged(IReviewGeneralInfo generalInfo, String title) {
			setTitle(title);
		}

		@Override
		public void deadlineTextChanged(IReviewGeneralInfo generalInfo, String deadlineText) {
			view.setDeadlineText(deadlineText);
		}

		@Override
		public void completionDateChanged(IReviewGeneralInfo generalInfo, Date completionDate) {
			view.setCompleted(completionDate);
		}

		@Override
		public void rejectReasonTextChanged(IReviewGeneralInfo generalInfo, String rejectReasonText) {
			// Reject-reason text is linkified and passed through a text container cleaner before
			// it is shown.
			linkifier.setUserText(view.getRejectReason(), context, rejectReasonText, new TextContainerCleaner(rejectReasonText));
		}

		@Override
		public void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify) {
			// A non-empty reason locks the view. A null or empty reason leaves the editable state
			// as it was, but the reason is still passed to the view.
			if (!Strings.isNullOrEmpty(whyNotAllowedToModify)) {
				view.setEditable(false, false);
			}
			view.setWhyNotAllowedToModify(whyNotAllowedToModify);
		}
	};

	final private IReviewMovingOnListener phaseChangeListener = new ReviewMovingOnAdapter() {
		@Override
		public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
			// Phase names can include the configured plural defects label.
			view.setPhase(phase.getCustomName(systemGlobals.getDefectsLabelPluralCapitalized()));
			// The reject reason is shown only in the REJECTED phase and is hidden in every other
			// phase.
			view.setRejectReasonVisibility(phase == Phase.REJECTED);

			// Only the three closing phases map to a date label; each open phase returns null.
			String completedSummaryLabel = phase.accept(new Phase.IPhaseVisitor<String>() {
				@Override
				public String visitCompleted() {
					return "Completed on: ";
				}

				@Override
				public String visitCancelled() {
					return "Canceled on: ";
				}

				@Override
				public String visitRejected() {
					return "Rejected on: ";
				}

				@Override
				public String visitPlanning() {
					return null;
				}

				@Override
				public String visitAnnotating() {
					return null;
				}

				@Override
				public String visitInspecting() {
					return null;
				}

				@Override
				public String visitRework() {
					return null;
				}
			});
			// On null the previous label stays, so moving back to an open phase does not clear it.
			if (completedSummaryLabel != null) {
				view.setCompletedSummaryLabel(completedSummaryLabel);
			}
		}
	};

	/**
	 * Completed means the model holds a completion date; null counts as not completed.
	 */
	boolean isCompleted() {
		return context.getModel().getGeneralInfo().getCompletionDate() == null ? false : true;
	}

//endregion listeners
}
