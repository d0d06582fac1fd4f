/*
 * Drives the participants section of a review summary by building cell tables of review
 * participants, grouped by role, by assignment state or not at all. It keeps those tables, a count
 * summary, error messages and the everyone-wide email, poke, ticket and calendar actions in step
 * with the review model. start builds the shared column objects, registers model listeners through
 * a deferred update and a group-by handler, then refreshes every derived piece; onStop undoes the
 * registrations and drops the context and event bus. Each table has a filter predicate and a
 * ListDataProvider held in maps keyed by the table, and refreshTables fills the providers through
 * the filters. Column-layout changes and data refreshes all funnel into scheduleColumnResize,
 * which merges them into one deferred flush-and-resize.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.MailtoURLBuilder;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.cell.DefaultColumnSortHandler;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.AddParticipantsActivity;
import com.welvitro.ccollab.webclient.reviewsummary.participants.ical.CalEveryoneDialogImpl;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParticipantsActivity extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>>
{
	/**
	 * Shown by the view while no participant can be poked; refreshPokeEveryoneButton replaces it
	 * with null as soon as one participant has an empty poke reason.
	 */
	private static final String POKE_EVERYONE_DISABLED_REASON = "No participants can be poked at this time. " +
		"Please see the poke status for each individual participant below.";

	/**
	 * Same role as the poke reason above, for creating tickets; refreshJiraTicketEveryoneButton
	 * nulls it when any participant has an empty ticket reason.
	 */
	private static final String JIRA_TICKET_EVERYONE_DISABLED_REASON = "No participants can be created jira ticket at this time. " +
		"Please see the jira ticket status for each individual participant below.";

	/**
	 * Captions and empty-table texts for the groups that visitState builds.
	 */
	private static final String STATE_COMPLETED_CAPTION = "Completed";
	private static final String STATE_COMPLETED_DESCRIPTION = "There are no participants in the Completed state.";
	private static final String STATE_APPROVED_CAPTION = "Approved";
	private static final String STATE_APPROVED_DESCRIPTION = "There are no participants in the Approved state.";
	private static final String STATE_WAITING_CAPTION = "Waiting";
	private static final String STATE_WAITING_DESCRIPTION = "There are no participants in the Waiting state.";
	private static final String STATE_ACTIVE_CAPTION = "Active";
	private static final String STATE_ACTIVE_DESCRIPTION = "There are no participants in the Active state.";
	private static final String STATE_SENT_TO_REWORK_CAPTION = "Sent to Rework";
	private static final String STATE_SENT_TO_REWORK_DESCRIPTION = "There are no participants in the Sent to Rework state.";

	/**
	 * Merges the template interfaces that the column classes need into one type that can be
	 * injected once and passed to every column; styledText wraps escaped content in a span
	 * carrying the given CSS class.
	 */
	public static interface Templates extends SafeHtmlTemplates, StateColumn.Templates, SignatureStatusColumn.Templates,RoleColumn.Templates,
		ActionColumn.Templates
	{
		@Override
		@Template("<span class=\"{0}\">{1}</span>")
		SafeHtml styledText(String clazz, String content);
	}

	private final IParticipantsView view;
	private final Templates templates;
	private final IParticipantsResources resources;
	private final IWebclientResources commonResources;
	private final IUnversionedClientSystemGlobals systemGlobals;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final AppPlaceHistoryMapper placeHistoryMapper;
	private final AddParticipantsActivity addActivity;

	/**
	 * Tables in display order. The first one is the reference for column presence checks and
	 * insert positions, so all tables are expected to share one column layout.
	 */
	private final List<IsCellTable<IReviewParticipant>> tables = Lists.newArrayList();
	/**
	 * Per-table filter, filled together with dataProviders in addGroup and cleared together in
	 * removeAllGroups; refreshTables looks up both maps for every table in tables, so each table
	 * must be present in both.
	 */
	private final Map<IsCellTable<IReviewParticipant>, Predicate<IReviewParticipant>> filters = Maps.newHashMap();
	private final Map<IsCellTable<IReviewParticipant>, ListDataProvider<IReviewParticipant>> dataProviders = Maps.newHashMap();
	/**
	 * Gathers the sort-handler registration of every table so removeAllGroups can detach them all
	 * in one call.
	 */
	private final MultiHandlerRegistration sortHandlerRegistrations = new MultiHandlerRegistration();

	/**
	 * eventBus and context are set in start and nulled in onStop, after everything that still
	 * needs them has run.
	 */
	private EventBus eventBus;
	private IModelRefreshContext<? extends IUnversionedReviewSummary> context;

	/**
	 * Pushes the participant-modification reason to the view, and recomputes errors on an access
	 * change because getErrors checks whether the access setting requires participant access.
	 */
	private final IReviewGeneralInfoListener generalInfoListener = new ReviewGeneralInfoAdapter()
	{
		@Override
		public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify)
		{
			ParticipantsActivity.this.view.setWhyNotAllowedToModify(whyNotAllowedToModify);
		}

		@Override
		public void reviewAccessChanged(IReviewGeneralInfo generalInfo, ReviewAccess reviewAccess)
		{
			refreshErrors();
		}
	};

	/**
	 * Kept only so onStop can detach the group-by handler.
	 */
	private HandlerRegistration groupByHandlerRegistration;

	/**
	 * Built once per start and shared by every table; because each table holds the same instance,
	 * getColumnIndex and removeColumn can find a column in any table.
	 */
	private Column<IReviewParticipant, ?> nameColumn;
	private Column<IReviewParticipant, ?> reviewPoolColumn;
	private Column<IReviewParticipant, IReviewParticipant> roleColumn;
	private Column<IReviewParticipant, ?> stateColumn;
	private Column<IReviewParticipant, ?> signatureStatusColumn;
	private Column<IReviewParticipant, ?> actionColumn;
	private Column<IReviewParticipant, ?> removeColumn;

	/**
	 * True while a ColumnResizeCommand is pending, so that several refreshes in one event turn
	 * schedule only one resize; the command itself clears it.
	 */
	private boolean columnResizeScheduled = false;

	private final IReviewSummaryListener listener = new ReviewSummaryAdapter()
	{
		// Shows the review pool column when any participant has a pool group and hides it when
		// none does. It is inserted just before the role column, as addGroup does, taking the
		// index from the first table. Example: name at 0 and role at 1 gives an insert at 1, which
		// pushes role to 2.
		private void updateReviewPoolsVisibility()
		{
			boolean isShowing = isShowingReviewPoolsColumn();
			boolean shouldShow = shouldShowReviewPoolsColumn();
			if (shouldShow && !isShowing)
			{
				int roleColumnIndex = tables.get(0).getColumnIndex(roleColumn);
				for (IsCellTable<IReviewParticipant> table : tables)
					table.insertColumn(roleColumnIndex, reviewPoolColumn);
				scheduleColumnResize();
			}
			else if (!shouldShow && isShowing)
			{
				for (IsCellTable<IReviewParticipant> table : tables)
					table.removeColumn(reviewPoolColumn);
				scheduleColumnResize();
			}
		}

		// Adding or removing participants can change counts, role limits, email lists and whether
		// anyone can be poked or ticketed, so every derived piece is refreshed.
		@Override
		public void participantsAdded(IReviewSummary model, ArrayList<? extends IReviewParticipant> participants)
		{
			updateReviewPoolsVisibility();
			refreshEmailEveryoneButton();
			refreshPokeEveryoneButton();
			refreshSummary();
			refreshTables();
			refreshErrors();
			refreshJiraTicketEveryoneButton();
		}

		@Override
		public void participantsRemoved(IReviewSummary model, ArrayList<? extends IReviewParticipant> participants)
		{
			updateReviewPoolsVisibility();
			refreshEmailEveryoneButton();
			refreshPokeEveryoneButton();
			refreshSummary();
			refreshTables();
			refreshErrors();
			refreshJiraTicketEveryoneButton();
		}
	};

	/**
	 * True while the remove column is shown and the add-participants activity is running; only
	 * setEditMode changes it, and addGroup reads it to decide whether new tables get the remove
	 * column.
	 */
	private boolean editMode = false;

	/**
	 * Leaves edit mode when the review enters the inspecting phase. It shows the signature status
	 * column only when e-signatures are enabled and the phase is completed, inserting it before
	 * the action column to match the order used in addGroup.
	 */
	private final IReviewMovingOnListener movingOnListener = new ReviewMovingOnAdapter()
	{
		@Override
		public void phaseChanged(IReviewMovingOn movingOn, Phase phase)
		{
			if (Phase.INSPECTING == phase)
				setEditMode(false);

			refreshSummary();

			boolean isShowing = isShowingSignatureStatusColumn();
			boolean shouldShow = shouldShowSignatureStatusColumn();
			if (shouldShow && !isShowing)
			{
				int actionColumnIndex = tables.get(0).getColumnIndex(actionColumn);
				for (IsCellTable<IReviewParticipant> table : tables)
					table.insertColumn(actionColumnIndex, signatureStatusColumn);
				scheduleColumnResize();
			}
			else if (!shouldShow && isShowing)
			{
				for (IsCellTable<IReviewParticipant> table : tables)
					table.removeColumn(signatureStatusColumn);
				scheduleColumnResize();
			}
		}
	};

	/**
	 * Registered on all participants. Each handler updates only the changed participant's rows
	 * plus whatever summaries depend on that property; for example, a role change can move a row
	 * to another role group and alter the min/max role errors.
	 */
	private final IReviewParticipantListener participantAllListener = new ReviewParticipantAdapter()
	{
		@Override
		public void userChanged(IReviewParticipant participant, final IContributor oldUser)
		{
			refreshTables(participant);
			refreshEmailEveryoneButton();
			refreshPokeEveryoneButton();
			refreshErrors();
			refreshJiraTicketEveryoneButton();
		}

		@Override
		public void roleChanged(IReviewParticipant participant, final IRole oldRole)
		{
			refreshTables(participant);
			refreshErrors();
		}

		// A state change can move the participant to another state group and changes the summary
		// counts.
		@Override
		public void stateChanged(IReviewParticipant participant, final AssignmentState oldState)
		{
			refreshTables(participant);
			refreshSummary();
		}

		@Override
		public void whyNotAllowedToPokeChanged(IReviewParticipant participant, final String oldWhyNotAllowedToPoke)
		{
			refreshTables(participant);
			refreshPokeEveryoneButton();
		}

		@Override
		public void whyNotAllowedToTakeChanged(IReviewParticipant participant, final String oldWhyNotAllowedToTake)
		{
			refreshTables(participant);
		}

		@Override
		public void whyNotAllowedToChangeRoleChanged(IReviewParticipant participant, final String oldWhyNotAllowedToChangeRole)
		{
			refreshTables(participant);
		}

		@Override
		public void whyNotAllowedToAccessReviewChanged(IReviewParticipant participant, final String oldWhyNotAllowedToAccess)
		{
			refreshErrors();
		}

		// The summary counts signatures in the completed e-signature mode; the rows only need
		// redrawing while the signature column is shown.
		@Override
		public void signatureStatusChanged(IReviewParticipant participant, final SignatureStatus oldSignatureStatus)
		{
			refreshSummary();

			if (isShowingSignatureStatusColumn())
			{
				refreshTables(participant);
			}
		}

		@Override
		public void requiredToSignChanged(IReviewParticipant participant, final boolean oldRequiredToSign)
		{
			if (isShowingSignatureStatusColumn())
			{
				refreshTables(participant);
			}
		}

		// This reason only feeds the remove column, which exists only in edit mode.
		@Override
		public void whyNotAllowedToRemoveChanged(IReviewParticipant participant, final String oldWhyNotAllowedToRemove)
		{
			if (editMode)
				refreshTables(participant);
		}

		@Override
		public void whyNotAllowedToCreateJiraTicketChanged(IReviewParticipant participant, final String whyNotAllowedToCreateJiraTicket)
		{
			refreshTables(participant);
			refreshJiraTicketEveryoneButton();
		}
	};

	/**
	 * Only stores dependencies; the columns are built in start because several of them need the
	 * context and the view style.
	 */
	@Inject
	public ParticipantsActivity(IParticipantsView view, Templates templates, IParticipantsResources resources,
		IWebclientResources commonResources, IUnversionedClientSystemGlobals sysGlobals, IUnversionedClientApiAsync api,
		IErrorHandler errorHandler, AppPlaceHistoryMapper placeHistoryMapper, AddParticipantsActivity addActivity)
	{
		this.view = view;
		this.templates = templates;
		this.resources = resources;
		this.commonResources = commonResources;
		this.systemGlobals = sysGlobals;
		this.api = api;
		this.errorHandler = errorHandler;
		this.placeHistoryMapper = placeHistoryMapper;
		this.addActivity = addActivity;
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context)
	{
		this.eventBus = eventBus;
		this.context = context;
		final IUnversionedReviewSummary model = context.getModel();

		view.setPresenter(this);

		// New column objects are built on every start because several capture this start's context
		// and the group-by control.
		nameColumn = new NameColumn(view.getStyle());
		reviewPoolColumn = new ReviewPoolColumn(view.getStyle());
		roleColumn = new RoleColumn(view.getStyle(), templates, api, errorHandler, context);
		IReviewMovingOn movingOn = model.getMovingOn();
		stateColumn = new StateColumn(view.getStyle(), templates, view.getGroupBy(), movingOn.getAuthorRoleName(), context);
		signatureStatusColumn = new SignatureStatusColumn(view.getStyle(), templates);
		// Routes per-row poke and ticket outcomes to view alerts, and reuses initMailto so each
		// per-participant mail link gets the same subject and body as the everyone link.
		actionColumn = new ActionColumn(view.getStyle(), resources, templates, api, errorHandler, context, new ActionColumn.Delegate()
		{
			@Override
			public void onPokeSuccess(IReviewParticipant participant)
			{
				view.alert("Poked " + participant.getDisplayName());
			}

			@Override
			public void initMailto(MailtoURLBuilder mailtoBuilder)
			{
				ParticipantsActivity.this.initMailto(mailtoBuilder);
			}

			@Override
			public void onJiraTicketSuccess(IReviewParticipant participant)
			{
				view.alert("JIRA ticket was created for " + participant.getDisplayName());
			}

			@Override
			public void onJiraTicketFailure(String message)
			{
				view.alert("JIRA ticket was not created. \n " + message);
			}
		});
		removeColumn = new RemoveColumn(commonResources, templates, view.getStyle(), api, errorHandler, context);

		// Model listeners are attached through the context's deferred update, while the initial
		// refreshes further down run right away.
		context.scheduleDeferredUpdate(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				model.addReviewSummaryListener(listener);
				ReviewSummaryAdapter.allHelper(model).allParticipants().addReviewParticipantListener(participantAllListener, false);
				model.getGeneralInfo().addReviewGeneralInfoListener(generalInfoListener);
				model.getMovingOn().addMovingOnListener(movingOnListener);
			}
		});

		// Calls the listener directly to push the current reasons into the view once, as if they
		// had just changed.
		generalInfoListener.whyNotAllowedToModifyGeneralInfoChanged(model.getGeneralInfo(), model.getGeneralInfo().getWhyNotAllowedToModifyGeneralInfo());
		generalInfoListener.whyNotAllowedToModifyParticipantsChanged(model.getGeneralInfo(), model.getGeneralInfo().getWhyNotAllowedToModifyParticipants());
		groupByHandlerRegistration = view.getGroupBy().addValueChangeHandler(new ValueChangeHandler<IParticipantsView.GroupBy>()
		{
			@Override
			public void onValueChange(ValueChangeEvent<IParticipantsView.GroupBy> event)
			{
				recreateGroups();
			}
		});

		// Edit mode may be switched on automatically, based on system settings, the model, whether
		// the current participants produce no errors, and the modification reason. Setting
		// editMode before recreateGroups lets the first tables already include the remove column.
		boolean autoEdit = ReviewSummaryActivity.isAutoEnableSectionEditMode(
			systemGlobals, model, getErrors().isEmpty(), model.getGeneralInfo().getWhyNotAllowedToModifyParticipants());

		if (autoEdit)
			setEditMode(true);

		// Initial fill of every derived piece. recreateGroups goes last because it builds the
		// tables and loads their data.
		refreshEmailEveryoneButton();
		refreshPokeEveryoneButton();
		refreshSummary();
		refreshErrors();
		refreshJiraTicketEveryoneButton();
		recreateGroups();

		// Leaves edit mode whenever a done-editing event arrives on the bus.
		eventBus.addHandler(DoneEditingParticipantsEvent.TYPE, new DoneEditingParticipantsEvent.Handler()
		{
			@Override
			public void doneEditing(DoneEditingParticipantsEvent event)
			{
				setEditMode(false);
			}
		});
	}

	/**
	 * Undoes the listener and handler registrations from start. removeAllGroups runs before
	 * setEditMode, so leaving edit mode finds no tables and only updates the view and stops the
	 * add activity.
	 */
	@Override
	public void onStop(final IModelRefreshContext<? extends IUnversionedReviewSummary> context)
	{
		ReviewSummaryAdapter.allHelper(context.getModel()).allParticipants().removeReviewParticipantListener(participantAllListener);
		context.getModel().removeReviewSummaryListener(listener);
		context.getModel().getGeneralInfo().removeReviewGeneralInfoListener(generalInfoListener);
		context.getModel().getMovingOn().removeMovingOnListener(movingOnListener);
		removeAllGroups();
		groupByHandlerRegistration.removeHandler();
		groupByHandlerRegistration = null;
		// Runs before context is cleared because stopping the add activity needs the context.
		setEditMode(false);

		view.setPresenter(null);

		this.context = null;
		this.eventBus = null;
	}

	/**
	 * Clears the table list, filters and providers together and detaches every sort handler before
	 * the view drops the tables; afterwards both isShowing checks return false.
	 */
	private void removeAllGroups()
	{
		// remove tables
		tables.clear();
		filters.clear();
		dataProviders.clear();
		sortHandlerRegistrations.removeHandler();
		view.clearAllTables();
	}

	/**
	 * Rebuilds all tables for the current group-by value, on start and on every group-by change.
	 * When the context is inactive it leaves no tables at all.
	 */
	void recreateGroups()
	{
		removeAllGroups();

		// re-add tables
		if (!context.isActive())
			return;

		assert tables.isEmpty();
		// The visitor returns the new tables in the order the view shows them.
		tables.addAll(view.getGroupBy().getValue().accept(new IParticipantsView.GroupBy.IGroupByVisitor<List<IsCellTable<IReviewParticipant>>>()
		{
			// Adds one table with columns in the fixed order name, optional review pool, role,
			// state, optional signature status, action, then remove when editing. The listeners
			// and setEditMode rely on these positions when they insert or append columns later.
			// The table's filter, a fresh provider and a sort handler using RoleColumn.SORTER are
			// registered for it.
			IsCellTable<IReviewParticipant> addGroup(String caption, String description, Predicate<IReviewParticipant> filter)
			{
				IsCellTable<IReviewParticipant> newTable = view.addTable(caption, description);

				newTable.addColumn(nameColumn, "Name");
				if (shouldShowReviewPoolsColumn())
					newTable.addColumn(reviewPoolColumn, "Review Pool");
				newTable.addColumn(roleColumn, "Role");
				newTable.addColumn(stateColumn, "State");
				if (shouldShowSignatureStatusColumn())
				{
					newTable.addColumn(signatureStatusColumn, "Signature Status");
				}
				newTable.addColumn(actionColumn, "Action");
				if (editMode)
					newTable.addColumn(removeColumn, "Remove");

				filters.put(newTable, filter);

				ListDataProvider<IReviewParticipant> dataProvider = new ListDataProvider<IReviewParticipant>();
				dataProvider.addDataDisplay(newTable);
				dataProviders.put(newTable, dataProvider);

				// Sorting reorders the provider's list, so it works on the same data that
				// refreshTables writes.
				DefaultColumnSortHandler<IReviewParticipant> sortHandler = new DefaultColumnSortHandler<IReviewParticipant>(dataProvider);
				sortHandler.setCustomComparator(roleColumn, RoleColumn.SORTER);
				sortHandlerRegistrations.add(newTable.addColumnSortHandler(sortHandler));

				return newTable;
			}

			@Override
			public List<IsCellTable<IReviewParticipant>> visitRole()
			{
				// One table per template role, in template order; the capacity of 4 is only a
				// sizing hint.
				List<IsCellTable<IReviewParticipant>> roleTables = Lists.newArrayListWithCapacity(4);
				for (final IRole role : ((IUnversionedReviewSummary) context.getModel()).getGeneralInfo().getTemplate().getRoles())
				{
					roleTables.add(addGroup(
						role.getName(),
						"There are no participants in the " + role.getName() + " role.",
						new Predicate<IReviewParticipant>()
						{
							@Override
							public boolean apply(IReviewParticipant participant)
							{
								// Matching uses role equality, so a participant whose role is not
								// among the template roles appears in no table.
								return role.equals(participant.getRole());
							}
						}));
				}
				return roleTables;
			}

			@Override
			public List<IsCellTable<IReviewParticipant>> visitState()
			{
				IUnversionedReviewSummary contextModel = (IUnversionedReviewSummary) context.getModel();
				IReviewMovingOn movingOn = contextModel.getMovingOn();
				Phase phase = movingOn.getPhase();
				// Captured when the groups are built; the predicates and the table set keep this
				// value until groups are rebuilt.
				final boolean isReviewCompleted = phase == Phase.COMPLETED;
				Function<IReviewParticipant, AssignmentState> toState = new Function<IReviewParticipant, AssignmentState>()
				{
					@Override
					public AssignmentState apply(IReviewParticipant input)
					{
						return input.getState();
					}
				};
				// Active is the catch-all for any state that is not waiting, finished, reworked or
				// completed.
				IsCellTable<IReviewParticipant> activeTable = addGroup(
					STATE_ACTIVE_CAPTION,
					STATE_ACTIVE_DESCRIPTION,
					Predicates.compose(new Predicate<AssignmentState>()
					{
						@Override
						public boolean apply(AssignmentState input)
						{
							return !(input.isWaiting() || input.isFinished() || input.isReworked() || input.isCompleted());
						}
					}, toState));
				IsCellTable<IReviewParticipant> waitingTable = addGroup(
					STATE_WAITING_CAPTION,
					STATE_WAITING_DESCRIPTION,
					Predicates.compose(new Predicate<AssignmentState>()
					{
						@Override
						public boolean apply(AssignmentState input)
						{
							return input.isWaiting();
						}
					}, toState));
				// Once the review is completed, reworked participants count as approved and no
				// Sent to Rework table is built. Example: phase COMPLETED with a reworked state
				// lands here; in any other phase it lands in the rework table.
				IsCellTable<IReviewParticipant> approvedTable = addGroup(
					STATE_APPROVED_CAPTION,
					STATE_APPROVED_DESCRIPTION,
					Predicates.compose(new Predicate<AssignmentState>()
					{
						@Override
						public boolean apply(AssignmentState input)
						{
							return input.isFinished() || (isReviewCompleted && input.isReworked());
						}
					}, toState));
				IsCellTable<IReviewParticipant> completeTable = addGroup(
					STATE_COMPLETED_CAPTION,
					STATE_COMPLETED_DESCRIPTION,
					Predicates.compose(new Predicate<AssignmentState>()
					{
						@Override
						public boolean apply(AssignmentState input)
						{
							return input.isCompleted();
						}
					}, toState));
				if (!isReviewCompleted)
				{
					IsCellTable<IReviewParticipant> reworkTable = addGroup(
						STATE_SENT_TO_REWORK_CAPTION,
						STATE_SENT_TO_REWORK_DESCRIPTION,
						Predicates.compose(new Predicate<AssignmentState>()
						{
							@Override
							public boolean apply(AssignmentState input)
							{
								return input.isReworked();
							}
						}, toState));
					return Arrays.asList(activeTable, waitingTable, approvedTable, completeTable, reworkTable);
				}
				else
				{
					return Arrays.asList(activeTable, waitingTable, approvedTable, completeTable);
				}
			}

			@Override
			public List<IsCellTable<IReviewParticipant>> visitNone()
			{
				// A single table with no caption that accepts every participant.
				return Collections.singletonList(addGroup(null, "There are no participants.", Predicates.<IReviewParticipant>alwaysTrue()));
			}
		}));
		refreshTables();
	}

	/**
	 * Returns true at the first participant that has a pool group.
	 */
	private boolean shouldShowReviewPoolsColumn()
	{
		for (IReviewParticipant participant : context.getModel().getParticipants())
			if (participant.getPoolGroup() != null)
				return true;
		return false;
	}

	/**
	 * Looks only at the first table and returns false when there are no tables.
	 */
	private boolean isShowingReviewPoolsColumn()
	{
		return !tables.isEmpty() && tables.get(0).getColumnIndex(reviewPoolColumn) != -1;
	}

	/**
	 * The same condition that switches refreshSummary into signature counting.
	 */
	private boolean shouldShowSignatureStatusColumn()
	{
		return systemGlobals.isESigsEnabled() && context.getModel().getMovingOn().getPhase() == Phase.COMPLETED;
	}

	private boolean isShowingSignatureStatusColumn()
	{
		return !tables.isEmpty() && tables.get(0).getColumnIndex(signatureStatusColumn) != -1;
	}

	/**
	 * Works in two modes. In the completed e-signature mode, only signature statuses of
	 * participants whose role requires signing are counted and the state counts are zero.
	 * Otherwise each participant lands in exactly one state bucket, tested in the order waiting,
	 * finished, reworked, else active, and the signature counts are zero. Example: waiting,
	 * finished and reworked participants give waiting 1, approved 1, rework 1, active 0.
	 */
	private void refreshSummary()
	{
		int active, waiting, approved, rework, signed, declined, unsigned;
		if (systemGlobals.isESigsEnabled() && context.getModel().getMovingOn().getPhase() == Phase.COMPLETED)
		{
			approved = active = waiting = rework = 0;
			// count returns 0 for any status never added, so missing statuses show as zero.
			Multiset<SignatureStatus> signatureStatuses = EnumMultiset.create(SignatureStatus.class);

			for (IReviewParticipant participant : context.getModel().getParticipants())
			{
				if (!participant.getRole().isRequiredToSign()) continue;
				signatureStatuses.add(participant.getSignatureStatus());
			}
			signed = signatureStatuses.count(SignatureStatus.SIGNED);
			declined = signatureStatuses.count(SignatureStatus.DECLINED);
			unsigned = signatureStatuses.count(SignatureStatus.UNSIGNED);
		}
		else
		{
			unsigned = declined = signed = rework = approved = waiting = active = 0;

			for (IReviewParticipant participant : context.getModel().getParticipants())
			{
				AssignmentState state = participant.getState();
				if (state.isWaiting())
					++waiting;
				else if (state.isFinished())
					++approved;
				else if (state.isReworked())
					++rework;
				else
					++active;
			}
		}
		view.setSummary(active, waiting, approved, rework, signed, declined, unsigned);
	}

	/**
	 * Collects non-empty individual emails and the non-empty pool group ids. With pool groups,
	 * member emails are fetched asynchronously and the URL is set only when they arrive; without
	 * groups it is set at once. With no emails and no groups, a null URL is set.
	 */
	private void refreshEmailEveryoneButton()
	{
		List<String> emails = Lists.newArrayListWithExpectedSize(context.getModel().getParticipants().size());
		Set<String> groupIDs = new HashSet<String>();
		for (IReviewParticipant participant : context.getModel().getParticipants())
		{
			String email = participant.getEmail();
			if (participant.getPoolGroup() != null)
			{
				String groupId = participant.getPoolGroup().getGuid();
				if (!Strings.isNullOrEmpty(groupId))
					groupIDs.add(groupId);
			}
			if (!Strings.isNullOrEmpty(email))
			{
				emails.add(email);
			}
		}
		if (groupIDs.size() > 0)
		{
			// The set is seeded with the individual emails so that a group member who is also an
			// individual reviewer appears once.
			final Set<String> groupEmails = new HashSet<String>(emails);
			api.getGroupEmails(groupIDs, context.ifActive(errorHandler.defaultError(new SuccessCallback<Set<String>>()
			{
				@Override
				public void onSuccess(Set<String> result)
				{
					for (String email : result) // remove duplicates already in emails of individual reviewers
						groupEmails.add(email);
					// Addresses follow the hash set's iteration order.
					MailtoURLBuilder maitoBuilder = new MailtoURLBuilder(new LinkedList<String>(groupEmails));
					initMailto(maitoBuilder);
					view.setEveryoneMailtoUrl(maitoBuilder.toUrl());
				}
			})));
		}
		else if (!emails.isEmpty())
		{
			MailtoURLBuilder maitoBuilder = new MailtoURLBuilder(emails);
			initMailto(maitoBuilder);
			view.setEveryoneMailtoUrl(maitoBuilder.toUrl());
		}
		else
		{
			view.setEveryoneMailtoUrl(null);
		}
	}

	/**
	 * Enabled as soon as one participant has a null or empty poke reason; an empty participant set
	 * keeps the disabled reason.
	 */
	private void refreshPokeEveryoneButton()
	{
		String whyNotAllowedToPokeEveryone = POKE_EVERYONE_DISABLED_REASON;
		for (IReviewParticipant participant : context.getModel().getParticipants())
		{
			if (Strings.isNullOrEmpty(participant.getWhyNotAllowedToPoke()))
			{
				whyNotAllowedToPokeEveryone = null;
				break;
			}
		}
		view.setWhyNotAllowedToPokeEveryone(whyNotAllowedToPokeEveryone);
	}

	private void refreshJiraTicketEveryoneButton()
	{
		String whyNotAllowedToCreateJiraTicketEveryone = JIRA_TICKET_EVERYONE_DISABLED_REASON;
		for (IReviewParticipant participant : context.getModel().getParticipants())
		{
			if (Strings.isNullOrEmpty(participant.getWhyNotAllowedToCreateJiraTicket()))
			{
				whyNotAllowedToCreateJiraTicketEveryone = null;
				break;
			}
		}
		view.setWhyNotAllowedToCreateJiraTicketEveryone(whyNotAllowedToCreateJiraTicketEveryone);
	}

	private void refreshErrors()
	{
		view.setErrors(getErrors());
	}

	/**
	 * Incremental update for one participant: in each table the filter is reapplied and the row is
	 * added, replaced in place or removed. Replacing in place keeps the current sort position.
	 * indexOf relies on the participant's equals.
	 */
	private void refreshTables(IReviewParticipant participant)
	{
		for (IsCellTable<IReviewParticipant> table : tables)
		{
			List<IReviewParticipant> list = dataProviders.get(table).getList();
			boolean showInTable = filters.get(table).apply(participant);
			int index = list.indexOf(participant);

			if (showInTable)
			{
				if (index == -1)
					list.add(participant);
				else
					list.set(index, participant);
			}
			else
			{
				if (index != -1)
					list.remove(index);
			}
		}
		scheduleColumnResize();
	}

	/**
	 * Full rebuild: each provider gets a fresh filtered copy of the model's participants, in the
	 * set's iteration order.
	 */
	private void refreshTables()
	{
		Set<? extends IReviewParticipant> participants = context.getModel().getParticipants();
		for (IsCellTable<IReviewParticipant> table : tables)
		{
			ListDataProvider<IReviewParticipant> dataProvider = dataProviders.get(table);
			Predicate<IReviewParticipant> filter = filters.get(table);
			dataProvider.setList(Lists.newArrayList(Sets.filter(participants, filter)));
		}
		scheduleColumnResize();
	}

	/**
	 * Errors come from three sources: role counts outside the template's bounds, pool assignments
	 * when review access requires participant access, and each participant's access reason.
	 * Example: min 2 for role Reviewer with one present gives "Must have at least 2 Reviewers.
	 * Currently have 1." The plural s is added unless the bound is exactly 1.
	 */
	private List<String> getErrors()
	{
		Set<? extends IReviewParticipant> participants = context.getModel().getParticipants();
		List<String> errors = Lists.newArrayList();

		// Roles that are not in the template are counted here but never checked, since the loop
		// below only visits template roles.
		HashMultiset<IRole> multiset = HashMultiset.create(Iterables.transform(participants, new Function<IReviewParticipant, IRole>()
		{
			@Override
			public IRole apply(IReviewParticipant participant)
			{
				return participant.getRole();
			}
		}));
		for (IRole role : context.getModel().getGeneralInfo().getTemplate().getRoles())
		{
			int min = role.getMinimumRequiredInReview();
			int max = role.getMaximumAllowedInReview();
			int roleCount = multiset.count(role);

			String error = null;
			if (roleCount < min)
				error = "Must have at least " + min + " " + role.getName() + ((min != 1) ? "s" : "") + ".  Currently have " + roleCount + ".";
			else if (max < roleCount)
				error = "Must have at most " + max + " " + role.getName() + ((max != 1) ? "s" : "") + ".  Currently have " + roleCount + ".";

			if (error != null)
				errors.add(error);
		}

		// A participant with no user counts as a review pool assignment.
		if (context.getModel().getGeneralInfo().getReviewAccess().requiresParticipantAccess())
		{
			int reviewPoolCount = 0;
			for (IReviewParticipant participant : participants)
				if (participant.getUser() == null)
					reviewPoolCount++;

			if (reviewPoolCount > 0)
			{
				errors.add("Review Access participant restrictions do not allow Review Pool assignments.  Currently have " + reviewPoolCount + ".");
			}
		}

		for (IReviewParticipant participant : participants)
		{
			String whyNotAllowedToAccess = participant.getWhyNotAllowedToAccess();
			if (!Strings.isNullOrEmpty(whyNotAllowedToAccess))
				errors.add(whyNotAllowedToAccess);
		}

		return errors;
	}

	/**
	 * Subject carries the review id and title; the body links to the review summary place through
	 * the history mapper and system globals.
	 */
	private void initMailto(MailtoURLBuilder mailtoBuilder)
	{
		IUnversionedReviewSummary model = context.getModel();
		mailtoBuilder.setSubject("Review #" + model.getReviewId() + ": " + model.getGeneralInfo().getTitle());
		ReviewSummaryPlace reviewPlace = new ReviewSummaryPlace(model.getReviewId());
		String reviewUrl = WebClientUtils.getPlaceUrl(systemGlobals, placeHistoryMapper, reviewPlace);
		mailtoBuilder.setBody("You are a participant in " + reviewUrl + " ...");
	}

	/**
	 * Merges every resize request made before the pending command runs into a single command.
	 */
	private void scheduleColumnResize()
	{
		if (columnResizeScheduled)
			return;
		columnResizeScheduled = true;
		// scheduleFinally runs the command after the current event handling finishes, so several
		// refreshes in one handler produce one flush and one resize.
		Scheduler.get().scheduleFinally(new ColumnResizeCommand());
	}

	/**
	 * Fetches the calendar invite title and message for the current user and opens the dialog with
	 * them; failures go to a popup instead of the injected error handler.
	 */
	void iCalEveryone()
	{
		api.getICalTitleAndMessage(context.getModel().getReviewId(), systemGlobals.getSelf().getId(),
			context.ifActive(new AsyncCallback<Pair<String, String>>()
			{
				@Override
				public void onFailure(Throwable caught)
				{
					PopupErrorHandler.popupError("iCal Everyone error", "Unexpected error while getting \"List Calendar Invite\" notification template ",
						caught);
				}

				@Override
				public void onSuccess(Pair<String, String> titleAndMessage)
				{
					new CalEveryoneDialogImpl(context, api, titleAndMessage,
						systemGlobals.getSelf().getId()).show();
				}
			}));
	}

	/**
	 * Takes the project from the template custom field with that title. If the field exists but
	 * has no value, the callback reports it and the server is never called; if there is no such
	 * field, project stays null. Pool participants are skipped. Each distinct refusal reason is
	 * appended once after a blank line. Example: two participants blocked for the same reason and
	 * one allowed gives one request and a message with that reason once.
	 */
	void jiraTicketEveryone(final SuccessCallback<String> callback)
	{
		final StringBuilder whyNotMessage = new StringBuilder();
		Set<? extends IReviewParticipant> participants = context.getModel().getParticipants();
		Set<String> addedReasons = Sets.newHashSet();

		IUnversionedReviewSummary reviewSummaryModel = context.getModel();
		String project = null;

		for (ICustomField customField : reviewSummaryModel.getGeneralInfo().getTemplate().getReviewCustomFields())
		{
			if ("JIRA Project".equals(customField.getTitle()))
			{
				Set<String> values = reviewSummaryModel.getGeneralInfo().getCustomFieldValue(customField);
				if (!values.isEmpty())
					project = values.iterator().next();
				else
				{
					callback.onSuccess("JIRA Project is not selected!.");
					return;
				}
			}
		}

		final List<IReviewParticipant> createJiraTicketParticipants = Lists.newArrayListWithExpectedSize(participants.size());
		for (IReviewParticipant participant : participants)
		{
			if (participant.getUser() == null)
				continue;

			String whyNot = participant.getWhyNotAllowedToCreateJiraTicket();

			if (Strings.isNullOrEmpty(whyNot))
			{
				createJiraTicketParticipants.add(participant);
			}
			else
			{
				if (!addedReasons.contains(whyNot))
				{
					whyNotMessage.append("\n\n").append(whyNot);
					addedReasons.add(whyNot);
				}
			}
		}

		if (createJiraTicketParticipants.isEmpty())
		{
			callback.onSuccess("You're not allowed to create JIRA tickets for any participants at this time."
				+ whyNotMessage.toString());
		}
		else
		{
			// User ids follow the list order, so the returned links can be matched back by index.
			int[] createJiraTicketUserIds = new int[createJiraTicketParticipants.size()];
			for (int i = 0; i < createJiraTicketParticipants.size(); i++)
			{
				IReviewParticipant participant = createJiraTicketParticipants.get(i);
				createJiraTicketUserIds[i] = participant.getUser().getId();
			}

			api.createJiraTicket(context.getModel().getReviewId(), project, createJiraTicketUserIds,
				context.refreshAfter(errorHandler.defaultError(new SuccessCallback<String[]>()
				{
					@Override
					public void onSuccess(String[] result)
					{
						StringBuilder createJiraMessage = new StringBuilder();
						if (!createJiraTicketParticipants.isEmpty())
						{
							// Assigns the i-th returned link to the i-th requested participant.
							for (int i = 0; i < result.length; i++)
							{
								IReviewParticipant participant = createJiraTicketParticipants.get(i);
								participant.setJiraTicketLink(result[i]);
							}
							createJiraMessage.append("Created ").append(createJiraTicketParticipants.size()).append(" JIRA ticket");
							if (createJiraTicketParticipants.size() > 1)
								createJiraMessage.append('s');
							createJiraMessage.append('.').append(whyNotMessage.toString());
						}
						callback.onSuccess(createJiraMessage.toString());
					}
				})));
		}
	}

	/**
	 * Skips the current user and visits each pool group once by GUID, because Set.add returns
	 * false for a GUID already seen. Allowed individuals are sent by user id and allowed groups by
	 * GUID, and distinct refusal reasons are appended once each. Example: 2 participants and 1
	 * group give "Poked 2 participants and 1 Review Pool group." followed by the reasons.
	 */
	void pokeEveryone(final SuccessCallback<String> callback)
	{
		final StringBuilder whyNotMessage = new StringBuilder();
		Set<? extends IReviewParticipant> participants = context.getModel().getParticipants();
		Set<String> addedReasons = Sets.newHashSet();
		Set<String> poolGroupGuidsVisited = Sets.newHashSet();
		final ArrayList<String> poolGroupGuidsToPoke = Lists.newArrayList();
		final List<IReviewParticipant> pokeParticipants = Lists.newArrayListWithExpectedSize(participants.size());
		for (IReviewParticipant participant : participants)
		{
			// skip pool groups already seen and the current user
			if (participant.getUser() == null
				? !poolGroupGuidsVisited.add(participant.getPoolGroup().getGuid())
				: systemGlobals.getSelf().equals(participant.getUser()))
				continue;
			String whyNot = participant.getWhyNotAllowedToPoke();

			if (Strings.isNullOrEmpty(whyNot))
			{
				if (participant.getUser() == null)
				{
					poolGroupGuidsToPoke.add(participant.getPoolGroup().getGuid());
				}
				else
				{
					pokeParticipants.add(participant);
				}
			}
			else
			{
				if (!addedReasons.contains(whyNot))
				{
					whyNotMessage.append("\n\n").append(whyNot);
					addedReasons.add(whyNot);
				}
			}
		}
		if (pokeParticipants.isEmpty() && poolGroupGuidsToPoke.isEmpty())
		{
			callback.onSuccess("You're not allowed to poke any participants at this time." + whyNotMessage.toString());
		}
		else
		{
			ArrayList<Integer> pokeParticipantIds = Lists.newArrayListWithExpectedSize(pokeParticipants.size());
			for (IReviewParticipant participant : pokeParticipants)
			{
				pokeParticipantIds.add(participant.getUser().getId());
			}
			api.reviewParticipantsPoke(context.getModel().getReviewId(), pokeParticipantIds, poolGroupGuidsToPoke,
				context.refreshAfter(errorHandler.defaultError(new SuccessCallback<Void>()
				{
					@Override
					public void onSuccess(Void result)
					{
						StringBuilder pokeMessage = new StringBuilder();
						if (!pokeParticipants.isEmpty())
						{
							pokeMessage.append("Poked ").append(pokeParticipants.size()).append(" participant");
							if (pokeParticipants.size() > 1)
								pokeMessage.append('s');
						}
						if (!poolGroupGuidsToPoke.isEmpty())
						{
							// The group part either opens the message or joins the participant
							// part with "and".
							if (pokeMessage.length() == 0)
								pokeMessage.append("Poked ");
							else
								pokeMessage.append(" and ");
							pokeMessage.append(poolGroupGuidsToPoke.size()).append(" Review Pool group");
							if (poolGroupGuidsToPoke.size() > 1)
								pokeMessage.append('s');
						}
						pokeMessage.append('.').append(whyNotMessage.toString());
						callback.onSuccess(pokeMessage.toString());
					}
				})));
		}
	}

	/**
	 * Does nothing when the mode is unchanged. Turning off hides the edit UI, removes the remove
	 * column and stops the add activity. Turning on starts the add activity, appends the remove
	 * column last as addGroup does, then shows the edit UI. The field is updated last.
	 */
	void setEditMode(boolean editMode)
	{
		if (this.editMode == editMode) return;

		if (!editMode)
		{
			view.setEditMode(false);

			for (IsCellTable<IReviewParticipant> table : tables)
				table.removeColumn(removeColumn);

			addActivity.onStop(context);
		}
		else
		{
			addActivity.start(eventBus, context);

			for (IsCellTable<IReviewParticipant> table : tables)
				table.addColumn(removeColumn, "Remove");

			view.setEditMode(true);
		}

		scheduleColumnResize();

		this.editMode = editMode;
	}

	/**
	 * Flushes pending provider changes so the rows are in the tables before the view measures
	 * columns. The work is skipped after stop or while inactive, but the flag is always reset so
	 * later refreshes can schedule again.
	 */
	private class ColumnResizeCommand implements Scheduler.ScheduledCommand
	{
		@Override
		public void execute()
		{
			// onStop drops the context, and a resize that it scheduled runs after that.
			if (context != null && context.isActive())
			{
				for (ListDataProvider<?> dataProvider : dataProviders.values())
					dataProvider.flush();
				view.resizeColumns();
			}
			columnResizeScheduled = false;
		}
	}
}
