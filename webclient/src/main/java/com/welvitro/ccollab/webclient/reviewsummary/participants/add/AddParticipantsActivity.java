/*
 * Drives the panel for adding participants to a review. The panel offers users and review pools as
 * candidates, a role picker, a group filter, an "add self" role control and a list of recently
 * assigned user/role pairs, and it turns clicks into server calls. start wires handlers and model
 * listeners and runs the first load, and onStop undoes all of it, so context and eventBus are
 * non-null only between those two calls. Each load converts the server's users and pools into
 * IPossibleParticipant wrappers for the view. Model listener callbacks then recompute each
 * candidate's reason for refusal, which drives the add button, box redraws and recent-entry
 * enablement.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants.add;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.AddParticipantsData;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.ButtonUpdatable;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.async.SuccessRunnable;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.custominput.IsMultiSelectableSuggestBox;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.participants.DoneEditingParticipantsEvent;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.IAddParticipantsView.IPossibleParticipant;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.IAddParticipantsView.IRecentParticipant;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Implements ButtonUpdatable so the view can ask it to re-evaluate the add button, which is also
 * done internally after every selection, role or model change.
 */
public class AddParticipantsActivity extends AbstractSubActivity<IModelRefreshContext<? extends IReviewSummary>> implements ButtonUpdatable {

	private final IAddParticipantsView view;
	private final IUnversionedClientApiAsync api;
	private final IUnversionedClientSystemGlobals systemGlobals;
	private final IErrorHandler errorHandler;
	/**
	 * Follows the current user's own participation and mirrors their role into the "add self"
	 * control.
	 */
	private final ReviewParticipantHelper selfListener;

	@Inject
	public AddParticipantsActivity(
			IAddParticipantsView view,
			IUnversionedClientApiAsync api,
			IUnversionedClientSystemGlobals systemGlobals,
			IErrorHandler errorHandler
	) {
		this.view = view;
		this.api = api;
		this.systemGlobals = systemGlobals;
		this.errorHandler = errorHandler;

		// Overriding roleChanged keeps the add-self control in step with the model when the user's
		// own role is changed elsewhere.
		selfListener = new ReviewParticipantHelper(systemGlobals.getSelf()) {
			@Override
			public void roleChanged(IRole role) {
				view.getAddSelf().setValue(role);
			}
		};

		IsCustomValueListBox<IGroup> filterBy = view.getFilterBy();
		filterBy.setBoxRenderer(new AbstractSafeHtmlRenderer<IGroup>() {
			@Override
			public SafeHtml render(IGroup group) {
				// The closed box always renders at level 0, so the selected group is never
				// indented.
				return view.renderGroup(group, 0);
			}
		});
		filterBy.setListRenderer(new AbstractSafeHtmlRenderer<IGroup>() {
			@Override
			public SafeHtml render(IGroup group) {
				// The drop-down indents by depth from groupsList, which is only assigned once
				// getGroupsList succeeds in start.
				return view.renderGroup(group, groupsList.getLevel(group));
			}
		});

		IsCustomValueListBox<IRole> roleSelect = view.getRoleSelect();
		roleSelect.setRenderer(new AbstractSafeHtmlRenderer<IRole>() {
			@Override
			public SafeHtml render(IRole role) {
				// A null role shows a placeholder, and start sets the value to null, so no role is
				// preselected.
				return SafeHtmlUtils.fromString(role == null ? "-- Select --" : role.getName());
			}
		});
	}

	/**
	 * Set in start and cleared at the end of onStop; the wrapper classes test it for null to
	 * detect a stopped activity.
	 */
	private IModelRefreshContext<? extends IReviewSummary> context;
	private EventBus eventBus;
	/**
	 * Hierarchy of groups from the last getGroupsList reply, used only to compute indentation
	 * levels.
	 */
	private GroupsList groupsList;

	@Override
	public void start(final EventBus eventBus, final IModelRefreshContext<? extends IReviewSummary> context) {
		this.context = context;
		this.eventBus = eventBus;

		view.setPresenter(this);

		HasConstrainedValue<IRole> addSelf = view.getAddSelf();
		List<IRole> roles = context.getModel().getGeneralInfo().getTemplate().getRoles();
		addSelf.setAcceptableValues(roles);
		handlerRegistrations.add(addSelf.addValueChangeHandler(new ValueChangeHandler<IRole>() {
			@Override
			public void onValueChange(ValueChangeEvent<IRole> event) {
				// If the user is already a participant, only their role is changed; otherwise they
				// are assigned fresh with the chosen role.
				if (ReviewParticipantHelper.findParticipant(context.getModel(), systemGlobals.getSelf()) != null)
					change(systemGlobals.getSelf(), event.getValue());
				else
					new UserPossibleParticipant(systemGlobals.getSelf()).addAs(event.getValue());
			}
		}));

		context.getModel().addReviewSummaryListener(selfListener);
		// Paired with deInit and removal in onStop, which runs them in the reverse order.
		ReviewSummaryAdapter.init(context.getModel(), selfListener);

		IsCustomValueListBox<IGroup> filterBy = view.getFilterBy();
		// Groups are fetched lazily through a SuccessRunnable; the reply is prefixed with
		// NoFilterGroup, so 3 server groups yield 4 entries with "(No Filter)" first.
		handlerRegistrations.add(filterBy.setAcceptableValues(new SuccessRunnable<Collection<IGroup>>() {
			@Override
			public void run(final SuccessCallback<Collection<IGroup>> callback) {
				api.getGroupsList(context.getModel().getReviewId(),
						context.ifActive(errorHandler.defaultError(
								new SuccessCallback<com.welvitro.ccollab.service.api.v7001.data.GroupsList>() {
									@Override
									public void onSuccess(com.welvitro.ccollab.service.api.v7001.data.GroupsList groupsList) {
										// Stored before the callback fires so the list renderer
										// can look up levels for the entries it is about to draw.
										GroupsList newGroupsList = WebClientUtils.convertSoapGroupsListToUnversions(groupsList);
										AddParticipantsActivity.this.groupsList = newGroupsList;
										List<IGroup> groups = newGroupsList.getNodes();
										List<IGroup> displayList = Lists.newArrayListWithCapacity(groups.size() + 1);
										displayList.add(NoFilterGroup.INSTANCE);
										displayList.addAll(groups);
										callback.onSuccess(displayList);
									}
								}
						)));
			}
		}));
		handlerRegistrations.add(filterBy.addValueChangeHandler(new ValueChangeHandler<IGroup>() {
			@Override
			public void onValueChange(ValueChangeEvent<IGroup> event) {
				// Changing the filter reloads both the candidates and the recent-participants list
				// for the new group.
				loadPossibleParticipants();
			}
		}));
		IGroup filterGroup = context.getModel().getGeneralInfo().getGroup();
		// The initial filter is the review's own group when hasReviewGroup accepts it; the
		// selector is shown if there is such a group or the user belongs to groups.
		filterBy.setValue(hasReviewGroup(filterGroup) ? filterGroup : NoFilterGroup.INSTANCE);
		view.setFilterByVisible(hasReviewGroup(filterGroup) || systemGlobals.isMemberOfGroups());

		IsMultiSelectableSuggestBox<IPossibleParticipant> participantBox = view.getParticipantBox();
		participantBox.setActivity(this);
		participantBox.setIsValueDisabledFunction(new Function<IPossibleParticipant, Boolean>() {
			@Override
			public Boolean apply(IPossibleParticipant input) {
				// Disables an entry using only the candidate's own reason; the review-wide reason
				// added by getWhyNotAllowedToAdd(IPossibleParticipant) is not consulted here.
				return Strings.isNullOrEmpty(input.getWhyNotAllowedToAdd()) ? Boolean.FALSE : Boolean.TRUE;
			}
		});
		// Must follow the setValue above, because the load reads the filter's current value to
		// choose the group guid.
		loadPossibleParticipants();

		IsCustomValueListBox<IRole> roleSelect = view.getRoleSelect();
		handlerRegistrations.add(roleSelect.addValueChangeHandler(new ValueChangeHandler<IRole>() {
			@Override
			public void onValueChange(ValueChangeEvent<IRole> event) {
				updateButtonEnablement();
			}
		}));
		List<IRole> acceptableRoles = context.getModel().getGeneralInfo().getTemplate().getRoles();
		roleSelect.setAcceptableValues(acceptableRoles);
		// Starts with no role, so the add button stays disabled with "Select a Role" until one is
		// picked.
		roleSelect.setValue(null);

		IReviewSummary model = context.getModel();
		// Registered last and removed in onStop; both listeners call back into enablement methods
		// that read context.
		model.addReviewSummaryListener(listener);
		model.getGeneralInfo().addReviewGeneralInfoListener(generalInfolistener);

	}

	@Override
	public void onStop(IModelRefreshContext<? extends IReviewSummary> context) {
		// Teardown clears handlers, listeners and view data so a later start begins from an empty
		// panel.
		super.onStop(context);
		handlerRegistrations.removeHandler();
		ReviewSummaryAdapter.deInit(context.getModel(), selfListener);
		context.getModel().removeReviewSummaryListener(selfListener);
		groupsList = null;
		view.getFilterBy().setAcceptableValues(Collections.<IGroup>emptyList());
		view.getParticipantBox().setValue(null);
		view.setPossibleParticipants(null);
        view.setIsPartial(false);
		view.setPools(null);

		IReviewSummary model = context.getModel();
		model.removeReviewSummaryListener(listener);
		model.getGeneralInfo().removeReviewGeneralInfoListener(generalInfolistener);

		view.clearRecentParticipants();
		recentParticipants = null;

		view.setPresenter(null);
		eventBus = null;
		// Cleared last; afterwards the wrappers' renderHtml and getWhyNotAllowedToAdd return empty
		// results instead of reading the model.
		this.context = null;
	}

	public IsWidget getView() {
		return view;
	}

	/**
	 * Adding or removing participants changes which users count as "already a participant", so
	 * both candidate lists are refreshed.
	 */
	private final IReviewSummaryListener listener = new ReviewSummaryAdapter() {
		public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
			updatePossibleParticipantsEnablement();
			updateRecentParticipantsEnablement();
		}

		public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
			updatePossibleParticipantsEnablement();
			updateRecentParticipantsEnablement();
		}
	};

	/**
	 * A change to the review-wide reason affects every candidate and the add-self control. The
	 * pool and access changes only affect pools, so recent entries, which hold only users, are not
	 * refreshed for them.
	 */
	private final IReviewGeneralInfoListener generalInfolistener = new ReviewGeneralInfoAdapter() {

		@Override
		public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModifyParticipants) {
			updatePossibleParticipantsEnablement();
			updateRecentParticipantsEnablement();
			view.setAddSelfEnabled(whyNotAllowedToModifyParticipants);
		}

		@Override
		public void whyNotAllowedToAddReviewPoolParticipantChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToAddReviewPoolParticipant) {
			updatePossibleParticipantsEnablement();
		}

		@Override
		public void reviewAccessChanged(IReviewGeneralInfo generalInfo, ReviewAccess reviewAccess) {
			updatePossibleParticipantsEnablement();
		}
	};

	private final MultiHandlerRegistration handlerRegistrations = new MultiHandlerRegistration();

	/**
	 * Gives the review-wide refusal first, so a blocked review shows its reason even for a user
	 * who is already a participant; only an empty review reason falls through to the candidate's
	 * own check.
	 */
	private String getWhyNotAllowedToAdd(IPossibleParticipant possibleParticipant) {
		IReviewGeneralInfo generalInfo = context.getModel().getGeneralInfo();
		String whyNot = generalInfo.getWhyNotAllowedToModifyParticipants();
		if (!Strings.isNullOrEmpty(whyNot))
			return whyNot;
		return possibleParticipant.getWhyNotAllowedToAdd();
	}

	/**
	 * Returns the text handed to setAddButtonEnabled: a message when nothing is selected or no
	 * role is chosen, otherwise an empty string after the loop.
	 */
	private String checkWhyNotAllowedToAdd() {
		Set<IPossibleParticipant> possibleParticipants = view.getParticipantBox().getSelectedParticipants();
		if (possibleParticipants == null || possibleParticipants.size() == 0)
			return "No User or Review Pool were selected";

		IRole role = view.getRoleSelect().getValue();
		if (role == null)
			return "Select a Role";
		StringBuilder sb = new StringBuilder();
		// Iterates over a copy because refused candidates are removed from the selected set inside
		// the loop, which would break iteration over the set itself.
		for (IPossibleParticipant possibleParticipant : new ArrayList<IPossibleParticipant>(possibleParticipants)) {
			String whyNotAllowedToAdd = getWhyNotAllowedToAdd(possibleParticipant);
			if (!Strings.isNullOrEmpty(whyNotAllowedToAdd)) {
				possibleParticipants.remove(possibleParticipant);
				// Each refusal is prefixed with a newline, and all of them are reported together
				// in one dialog rather than one per candidate.
				sb.append("\n").append(whyNotAllowedToAdd);
			}
		}
		if(!Strings.isNullOrEmpty(sb.toString())){
			notAllowedToAddNotification(sb.toString());
		}

		return "";
	}

	/**
	 * Shows a modal, glass-backed dialog whose OK button only hides it; the Label is built with
	 * wordWrap true so several reasons stay readable.
	 */
	private void notAllowedToAddNotification(String whyNotAllowedToAdd) {
		StandardDialog dialog = new StandardDialog() {
			@Override
			protected void performOk() {
				hide();
			}
		};
		dialog.setText("Some participants not allowed to be added");
		dialog.setModal(true);
		dialog.setGlassEnabled(true);
		dialog.getOkButton().setText("OK");
		dialog.setWidget(new Label(whyNotAllowedToAdd, true));
		dialog.center();
	}

	@Override
	public void updateButtonEnablement() {
		String whyNot = checkWhyNotAllowedToAdd();
		view.setAddButtonEnabled(whyNot);
	}

	/**
	 * The redraw makes the box call renderHtml again, so each entry picks up its current reason
	 * for refusal.
	 */
	private void updatePossibleParticipantsEnablement() {
		updateButtonEnablement();
		view.getParticipantBox().redraw();
	}

	private void updateRecentParticipantsEnablement() {
		// Recent entries exist only after a load has succeeded, and they are cleared at the start
		// of each load and in onStop.
		if (recentParticipants == null)
			return;

		for (Entry<Pair<IRole, IUser>, IRecentParticipant> entry : recentParticipants.entrySet()) {
			IUser user = entry.getKey().getB();
			IRecentParticipant widget = entry.getValue();

			// Wraps the user to reuse the same rules as the box, so a recent entry is disabled
			// exactly when adding that user would be refused.
			String whyNot = getWhyNotAllowedToAdd(new UserPossibleParticipant(user));
			widget.setEnabled(Strings.isNullOrEmpty(whyNot));
			widget.setTooltip(Strings.nullToEmpty(whyNot));
		}
	}

	private List<IPossibleParticipant> getPossibleParticipants(AddParticipantsData data) {
		List<? extends IUser> users = data.getUsers();
		com.welvitro.ccollab.datamodel.client.unversioned.GroupsList pools = data.getPools();

		// Users come first and pools second; the capacity only covers users, and the list grows
		// when pools are appended.
		List<IPossibleParticipant> possibleParticipants = Lists.newArrayListWithCapacity(users.size());

		for (IUser user : users)
			possibleParticipants.add(new UserPossibleParticipant(user));

		for (IGroup group : pools.getNodes())
			possibleParticipants.add(new PoolPossibleParticipant(group));
		return possibleParticipants;
	}

	/**
	 * Package-level entry point for the participant box's typed filtering. It refreshes the
	 * partial flag and pools as well as the candidates, but leaves the recent list alone.
	 */
	void searchParticipants(String filterText, final SuccessCallback<Collection<IPossibleParticipant>> callback) {
		int templateId = context.getModel().getGeneralInfo().getTemplate().getId();
		int reviewId = context.getModel().getReviewId();
		IGroup filterGroup = view.getFilterBy().getValue();
		// NoFilterGroup is compared by identity and sent as a null guid, so the request carries no
		// group restriction.
		String groupGuid = filterGroup == NoFilterGroup.INSTANCE ? null : filterGroup.getGuid();
		api.getAddParticipantsData(templateId, filterText, groupGuid, context.ifActive(errorHandler.defaultError(new SuccessCallback<AddParticipantsData>() {
			@Override
			public void onSuccess(AddParticipantsData data) {
				List<IPossibleParticipant> possibleParticipants = getPossibleParticipants(data);
                view.setIsPartial(data.isPartialUsers() || data.isPartialGroups());
				view.setPools(data.getPools());

				callback.onSuccess(possibleParticipants);
			}
		})));
		// Sent alongside each data request, independent of its result, and the model is refreshed
		// once it completes.
		api.addParticipantFromFileSubscriptions(reviewId, context.refreshAfter(errorHandler.defaultError()));
	}

	private Map<Pair<IRole, IUser>, IRecentParticipant> recentParticipants;

	private void loadPossibleParticipants() {
		// Clears old candidates, the partial flag and pools first so stale data is not shown while
		// the request is in flight.
		view.setPossibleParticipants(null);
        view.setIsPartial(false);
		view.setPools(null);
		updatePossibleParticipantsEnablement();

		recentParticipants = null;
		view.clearRecentParticipants();
		view.setNoRecentParticipantsMessage("Loading...");
		int templateId = context.getModel().getGeneralInfo().getTemplate().getId();
		int reviewId = context.getModel().getReviewId();
		final String templateName = context.getModel().getGeneralInfo().getTemplate().getName();

		final IGroup filterGroup = view.getFilterBy().getValue();
		final String groupGuid = filterGroup == NoFilterGroup.INSTANCE ? null : filterGroup.getGuid();

		//use the empty filter because recent participants have nothing to do with the box filter
		api.getAddParticipantsData(
				templateId,
				"",
				groupGuid,
				context.ifActive(errorHandler.defaultError(new SuccessCallback<AddParticipantsData>() {
					@Override
					public void onSuccess(AddParticipantsData data) {
						List<IPossibleParticipant> participants = getPossibleParticipants(data);
						view.setPossibleParticipants(participants);
                        view.setIsPartial(data.isPartialUsers() || data.isPartialGroups());
                        view.setPools(data.getPools());
						updatePossibleParticipantsEnablement();

						IRecentParticipants recent = data.getRecentParticipants();
						List<Pair<IRole, IUser>> recentList = Lists.newArrayList();
						// Builds one pair per role and user, walking roles in template order, so a
						// user recently assigned with two roles yields two entries.
						for (IRole role : context.getModel().getGeneralInfo().getTemplate().getRoles())
							for (IUser user : recent.get(role))
								recentList.add(Pair.of(role, user));

						List<IRole> roles = context.getModel().getGeneralInfo().getTemplate().getRoles();
						final Ordering<IRole> roleComparator = Ordering.explicit(roles);
						// Sorts by display name, then by the role's position in the template. With
						// roles [Author, Reviewer], the pairs (Bob, Reviewer), (Ann, Author),
						// (Bob, Author) become Ann/Author, Bob/Author, Bob/Reviewer.
						Collections.sort(recentList, new Comparator<Pair<IRole, IUser>>() {
							@Override
							public int compare(Pair<IRole, IUser> o1, Pair<IRole, IUser> o2) {
								return ComparisonChain.start()
										.compare(o1.getB().getDisplayName(), o2.getB().getDisplayName())
										.compare(o1.getA(), o2.getA(), roleComparator)
										.result();
							}
						});
						// The map is only used to look up widgets for enablement; the on-screen
						// order comes from the order of the addRecentParticipant calls below.
						recentParticipants = Maps.newHashMapWithExpectedSize(recentList.size());
						for (Pair<IRole, IUser> recentParticipant : recentList) {
							final IRole role = recentParticipant.getA();
							final IUser user = recentParticipant.getB();
							String text = user.getDisplayName() + " (" + role.getName() + ")";
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									// Clicking a recent entry assigns that user directly with the
									// remembered role, bypassing the box selection and role
									// picker.
									new UserPossibleParticipant(user).addAs(role);
								}
							};
							recentParticipants.put(recentParticipant, view.addRecentParticipant(text, runnable));
						}
						updateRecentParticipantsEnablement();

						// Builds the empty-list message from optional parts. For example, with no
						// group filter and a single workflow, it reads "You have not assigned
						// anyone to a Review in the last 60 days."
						if (recentParticipants.isEmpty()) {
							StringBuilder builder = new StringBuilder();
							builder.append("You have not assigned anyone ");
							// The group clause is left out both when there is no filter and when
							// the filter group's title is "All Users".
							if (groupGuid != null && !"All Users".equals(filterGroup.getTitle())) {
								builder.append("in the ").append("'").append(filterGroup.getTitle()).append("' ").append(systemGlobals.getGroupLabelSingular()).append(" ");
							}
							builder.append("to a Review ");
							if (systemGlobals.supportsMultipleWorkflows())
								builder.append("with Template ").append("'").append(templateName).append("'").append(" ");
							builder.append("in the last ").append(60).append(" days.");
							view.setNoRecentParticipantsMessage(builder.toString());
						}
					}
				})));
		api.addParticipantFromFileSubscriptions(reviewId, context.refreshAfter(errorHandler.defaultError()));
	}

	void addButtonClicked() {
		// Selection and role are read before clearSelection, so the following
		// updateButtonEnablement sees an empty selection and disables the button.
		Set<IPossibleParticipant> possibleParticipants = view.getParticipantBox().getSelectedParticipants();
		IRole role = view.getRoleSelect().getValue();
		view.getParticipantBox().clearSelection();
		updateButtonEnablement();
		// Each selected candidate triggers its own server request, and each request refreshes the
		// model on completion.
		for (IPossibleParticipant possibleParticipant : possibleParticipants) {
			possibleParticipant.addAs(role);
		}
		view.getParticipantBox().setPlaceholder("Type to filter");
	}

	void doneButtonClicked() {
		// Relies on eventBus from start; after onStop it is null.
		eventBus.fireEvent(new DoneEditingParticipantsEvent());
	}

	/**
	 * Changes an existing participant's role rather than assigning a new one; used by the add-self
	 * control.
	 */
	private void change(IUser user, IRole role) {
		api.participantChangeRole(
				context.getModel().getReviewId(),
				user.getId(),
				role.getSystemName(),
				context.refreshAfter(errorHandler.defaultError())
		);
	}

	/**
	 * Sentinel for the filter's "(No Filter)" entry, compared by identity wherever a group guid is
	 * needed, and mapped to a null guid.
	 */
	private enum NoFilterGroup implements IGroup {
		INSTANCE;

		@Override
		public String getGuid() {
			return null;
		}

		@Override
		public boolean isReviewPool() {
			return false;
		}

		@Override
		public String getTitle() {
			return "(No Filter)";
		}

		@Override
		public String getDescription() {
			return "Don't filter participants.";
		}

		@Override
		public boolean isAssociableWithReviews() {
			return false;
		}

		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public boolean isSyncedFromRemoteSystem() {
			return false;
		}
	}

	/**
	 * Wraps a user as a candidate; equality and hashing follow the user, so the same user always
	 * maps to one entry in sets.
	 */
	class UserPossibleParticipant implements IPossibleParticipant, Comparable<UserPossibleParticipant> {

		private final IUser user;

		public UserPossibleParticipant(IUser user) {
			this.user = user;
		}

		@Override
		public String renderText() {
			return user.getDisplayName();
		}

		@Override
		public SafeHtml renderHtml() {
			if (context == null)
				return SafeHtmlUtils.EMPTY_SAFE_HTML;
			return view.renderUser(user, getWhyNotAllowedToAdd());
		}

		@Override
		public String getWhyNotAllowedToAdd() {
			if (context == null)
				return null;

			IReviewParticipant existingParticipant = ReviewParticipantHelper.findParticipant(context.getModel(), user);
			if (existingParticipant != null)
				return "User " + user.getDisplayName() + " is already a " + existingParticipant.getRole().getName();
			return null;
		}

		@Override
		public void addAs(IRole role) {
			// Assigns by user id and the role's system name, then refreshes the model.
			api.participantAssign(context.getModel().getReviewId(), user.getId(), role.getSystemName(), context.refreshAfter(errorHandler.defaultError()));
		}

		@Override
		public int compareTo(UserPossibleParticipant other) {
			return user.getDisplayName().compareTo(other.user.getDisplayName());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(user);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UserPossibleParticipant))
				return false;
			UserPossibleParticipant other = (UserPossibleParticipant) obj;
			return Objects.equal(user, other.user);
		}
	}

	/**
	 * Wraps a group as a candidate; equality and hashing follow the group, and assignment uses its
	 * guid.
	 */
	class PoolPossibleParticipant implements IPossibleParticipant {

		final IGroup group;

		public PoolPossibleParticipant(IGroup group) {
			this.group = group;
		}

		@Override
		public String renderText() {
			return group.getTitle();
		}

		@Override
		public SafeHtml renderHtml() {
			if (context == null)
				return SafeHtmlUtils.EMPTY_SAFE_HTML;
			return view.renderPool(group, getWhyNotAllowedToAdd());
		}

		@Override
		public String getWhyNotAllowedToAdd() {
			if (context == null)
				return null;

			// Checks run in a fixed order: the review-wide pool reason first, then access
			// restrictions, then whether the group is a pool. Only the first failure is reported,
			// and null means allowed.
			String whyNotAllowedToAddPools = context.getModel().getGeneralInfo().getWhyNotAllowedToAddReviewPoolParticipant();
			if (!Strings.isNullOrEmpty(whyNotAllowedToAddPools))
				return whyNotAllowedToAddPools;

			if (context.getModel().getGeneralInfo().getReviewAccess().requiresParticipantAccess())
				return "Review Access participant restrictions do not allow Review Pool assignments";

			// Groups returned as pools can still be refused here, and the message uses the
			// system's configured singular group label.
			if (!group.isReviewPool())
				return systemGlobals.getGroupLabelSingular() + " is not a Review Pool";

			return null;
		}

		@Override
		public void addAs(IRole role) {
			api.createReviewPoolAssignment(context.getModel().getReviewId(), group.getGuid(), role.getSystemName(), context.refreshAfter(errorHandler.defaultError()));
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(group);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PoolPossibleParticipant))
				return false;
			PoolPossibleParticipant other = (PoolPossibleParticipant) obj;
			return Objects.equal(group, other.group);
		}
	}

}
