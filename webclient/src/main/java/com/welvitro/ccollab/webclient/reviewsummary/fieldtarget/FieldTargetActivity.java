/*
 * Coordinates the editable fields of one review summary section: it keeps a set of FieldActivity
 * sub-activities, combines their validity to drive the view's Done button and automatic edit mode,
 * and builds one CustomFieldActivity per custom field of each target. addField and removeField
 * keep the field set and the sub-activity list in step, and attach or detach this object as
 * validity listener only once a context exists. Subclasses add their fields in doStart and supply
 * the event source and the custom field save call. While started, a listener on the review's
 * moving-on state revalidates every field whenever the phase or explanation changes.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewParticipantHelper;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.ISelfUser;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.activity.CompositeSubActivity;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.LocalStateChangedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class FieldTargetActivity extends CompositeSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>> implements
		FieldActivity.IValidityListener {
	private static final String ERROR_UNABLE_TO_MODIFY_UNASSIGNED_REVIEW_POOL_CUSTOM_FIELDS = "Unable to modify unassigned review pool custom fields.";
	private static final Logger LOGGER = Logger.getLogger(FieldTargetActivity.class.getName());

	private final IFieldTargetView view;
	private final CustomFieldActivity.ICustomFieldActivityFactory customFieldActivityFactory;
	private ISelfUser currentUser = null;
	protected final IHtmlLinkifier linkifier;
	protected final IErrorHandler errorHandler;
	protected final IUnversionedClientSystemGlobals systemGlobals;

	protected IModelRefreshContext<? extends IUnversionedReviewSummary> context;
	protected EventBus eventBus;

	/**
	 * Insertion-ordered, so revalidation, revert reset and validity checks visit fields in the
	 * order they were added.
	 */
	private final Set<FieldActivity<?>> fields = Sets.newLinkedHashSet();

	/**
	 * Keyed by target, then by custom field; addCustomFields and removeCustomFields keep this map
	 * and customFieldViews in step, so a field's activity and view are added and dropped together.
	 */
	private final Map<ICustomFieldTarget, Map<ICustomField, CustomFieldActivity>> customFieldActivities = Maps.newLinkedHashMap();
	private final Map<ICustomFieldTarget, Map<ICustomField, ICustomFieldView>> customFieldViews = Maps.newLinkedHashMap();

	/**
	 * Stays false until doStart returns, so validityChanged calls made while subclasses add fields
	 * during doStart do nothing; start then makes a single call once all fields exist.
	 */
	private boolean started = false;

	public static final int DEFAULT_COLUMN_INDEX = 1;

	public FieldTargetActivity(IFieldTargetView view, CustomFieldActivity.ICustomFieldActivityFactory customFieldActivityFactory, IUnversionedClientSystemGlobals systemGlobals,
														 IHtmlLinkifier linkifier, IErrorHandler errorHandler) {
		this.view = view;
		this.customFieldActivityFactory = customFieldActivityFactory;
		this.systemGlobals = systemGlobals;
		this.linkifier = linkifier;
		this.errorHandler = errorHandler;
	}

	protected void addCustomFields(ICustomFieldTarget target, List<? extends ICustomField> customFields, IReviewParticipant participant, CustomFieldLayout layout) {
		addCustomFields(target, customFields, participant, layout, FieldTargetActivity.DEFAULT_COLUMN_INDEX);
	}

	/**
	 * Reads context.getModel(), so it can only run while a context is set, that is after start has
	 * stored it.
	 */
	protected void addCustomFields(ICustomFieldTarget target, List<? extends ICustomField> customFields, IReviewParticipant participant, CustomFieldLayout layout, int startColumnIndex) {
		IReviewGeneralInfo generalInfo = context.getModel().getGeneralInfo();

		for (ICustomField customField : customFields) {
			boolean isAllowedToModify;
			IReviewParticipant currentParticipant = ReviewParticipantHelper.findParticipant(generalInfo.getReviewSummary(), systemGlobals.getSelf());
			String whyNotAllowedToModify = null;
			IUser targetUser = null;
			// participant == null is for general custom fields that don't belong to participants
			if (participant != null) {
				targetUser = participant.getUser();
				if (targetUser != null) {
					CustomFieldModifyRole modifyRole = customField.getModifyRole();
					isAllowedToModify = modifyRole == null || modifyRole.isAllowToModify(currentParticipant, targetUser);
					if (!isAllowedToModify) {
						whyNotAllowedToModify = "You do not have permission to modify another participant's custom field";
					}
				} else {
					whyNotAllowedToModify = ERROR_UNABLE_TO_MODIFY_UNASSIGNED_REVIEW_POOL_CUSTOM_FIELDS;
					isAllowedToModify = false;
				}
			} else {
				// General fields share the review-level reason; a null or empty reason means the
				// field is editable.
				whyNotAllowedToModify = generalInfo.getWhyNotAllowedToModifyGeneralInfo();
				isAllowedToModify = Strings.isNullOrEmpty(whyNotAllowedToModify);
			}

			ICustomFieldView customFieldView = view.addCustomField(customField, linkifier, context, layout, isAllowedToModify, startColumnIndex);
			// The reason is passed on whether or not editing is allowed; it is null when a
			// participant's field is editable.
			customFieldView.addInformation(whyNotAllowedToModify);
			if (!customFieldViews.containsKey(target)) {
				customFieldViews.put(target, Maps.<ICustomField, ICustomFieldView> newLinkedHashMap());
			}
			customFieldViews.get(target).put(customField, customFieldView);

			// Copied into a final local so the saver can pass the owning user to saveCustomField;
			// it stays null for general fields.
			final IUser finalTargetUser = targetUser;
			CustomFieldActivity customFieldActivity = customFieldActivityFactory.create(target, customField, customFieldView, currentUser,
					new CustomFieldActivity.ICustomFieldSaver() {
						@Override
						public void saveCustomField(IUnversionedClientApiAsync api, IUnversionedReviewSummary model, CustomField bean, AsyncCallback<Void> callback) {
							FieldTargetActivity.this.saveCustomField(api, model, bean, finalTargetUser, callback);
						}
					});
			if (!customFieldActivities.containsKey(target)) {
				customFieldActivities.put(target, Maps.<ICustomField, CustomFieldActivity> newLinkedHashMap());
			}
			customFieldActivities.get(target).put(customField, customFieldActivity);
			addField(customFieldActivity);
		}

	}

	protected void removeCustomFields(ICustomFieldTarget target, List<? extends ICustomField> customFields) {
		// Both maps lose the whole target entry at once; only the fields listed in customFields
		// are then removed as sub-activities and taken off the grid.
		Map<ICustomField, CustomFieldActivity> customFieldActivity = customFieldActivities.remove(target);
		Map<ICustomField, ICustomFieldView> customFieldView = customFieldViews.remove(target);
		for (ICustomField customField : customFields) {
			if (customFieldActivity.containsKey(customField)) {
				removeField(customFieldActivity.remove(customField));
				// Remove from grid row should be called after removing field
				// activity
				customFieldView.remove(customField).removeFromGrid();
			}
		}
	}

	protected void removeCustomFields() {
		// Key set and field set are copied because the inner removeCustomFields removes entries
		// from customFieldViews, and from the per-target map behind customFieldSet, while these
		// loops run.
		for (ICustomFieldTarget target : new ArrayList<ICustomFieldTarget>(customFieldViews.keySet())) {
			Set<ICustomField> customFieldSet = customFieldViews.get(target).keySet();
			List<ICustomField> customFields = new ArrayList<ICustomField>(customFieldSet);
			removeCustomFields(target, customFields);
		}
	}

	protected void addField(FieldActivity<?> fieldActivity) {
		fields.add(fieldActivity);
		addSubActivity(fieldActivity);
		// Before start the context is null, so the recompute and listener hookup are left to
		// start, which covers every field added so far.
		if (context != null) {
			validityChanged();
			fieldActivity.setValidityListener(this);
		}
	}

	protected void removeField(FieldActivity<?> fieldActivity) {
		assert fields.contains(fieldActivity) : "Field was never added";
		fields.remove(fieldActivity);
		removeSubActivity(fieldActivity);
		// The listener is detached before recomputing so the removed field can no longer report
		// changes to this activity.
		if (context != null) {
			fieldActivity.setValidityListener(null);
			validityChanged();
		}
	}

	protected void setCurrentUser(ISelfUser currentUser) {
		this.currentUser = currentUser;
	}

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super.start(eventBus, context);
		this.context = context;
		this.eventBus = eventBus;
		// The view starts read-only; validityChanged may switch it to edit mode after start.
		view.setEditable(false, false);
		doStart();
		started = true;
		// One recompute for all fields added by doStart, followed by listener hookup so later
		// changes report back.
		this.validityChanged();
		for (FieldActivity<?> field : fields) {
			field.setValidityListener(this);
		}
		// Registered last so phase changes only trigger revalidation once fields and listeners are
		// in place.
		context.getModel().getGeneralInfo().getReviewSummary().getMovingOn().addMovingOnListener(phaseChangeListener);
	}

	/**
	 * Called from {@link #start}.
	 */
	protected abstract void doStart();

	@Override
	public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		for (FieldActivity<?> field : fields) {
			field.setValidityListener(null);
		}
		// Removed before the context is cleared, since the model is reached through it.
		context.getModel().getGeneralInfo().getReviewSummary().getMovingOn().removeMovingOnListener(phaseChangeListener);
		super.onStop(context);
		this.context = null;
	}

	@Override
	public String mayStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		return super.mayStop(context);
	}

	/**
	 * Returns whether the data in the fields is valid.
	 * 
	 * @return whether the data in the fields is valid
	 */
	protected boolean isValid() {
		// Fails on the first invalid field; a field whose view is hidden always counts as valid
		// here.
		for (FieldActivity<?> field : fields) {
			if (!field.isValid()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void validityChanged() {
		if (!started) {
			return;
		}
		boolean valid = isValid();
		// The Done button mirrors combined validity and is touched only when its state differs.
		if (valid != view.isDoneEnabled()) {
			view.setDoneEnabled(valid);
		}
		// Edit mode is only ever switched on here, never off; ReviewSummaryActivity decides from
		// the system globals, the model, the validity and the review-level reason.
		if (!view.isEditable()) {
			IUnversionedReviewSummary model = context.getModel();
			String whyNotAllowedToModifyGeneralInfo = model.getGeneralInfo().getWhyNotAllowedToModifyGeneralInfo();
			boolean enableEditMode = ReviewSummaryActivity.isAutoEnableSectionEditMode(systemGlobals, model, valid, whyNotAllowedToModifyGeneralInfo);
			if (enableEditMode) {
				// We need to enable edit mode
				view.setEditable(true, false);
			}
		}
		// Fired on every call, even when validity did not change, so listeners always see the
		// current state of this section.
		eventBus.fireEvent(new LocalStateChangedEvent(isValid(), getSource()));
	}

	protected abstract LocalStateChangedEvent.Source getSource();

	/**
	 * Saves a custom field of the given user. Called from a {@link CustomFieldActivity}.
	 * 
	 * @param api
	 *            the api to save with
	 * @param reviewSummary
	 *            the model the field belongs to
	 * @param customField
	 *            the custom field bean to save
	 * @param user
	 *            the participant user the field belongs to, or {@code null}
	 * @param callback
	 *            the callback
	 */
	protected abstract void saveCustomField(IUnversionedClientApiAsync api, IUnversionedReviewSummary reviewSummary, CustomField customField, IUser user,
			AsyncCallback<Void> callback);

	/**
	 * Resets the "revert to" value of all fields when edit mode is enabled.
	 */
	protected void onEditModeEnabled() {
		// Each field's revert value becomes its current model value and its revert button is
		// hidden, so reverting later goes back to the state at the moment edit mode began.
		for (FieldActivity<?> field : fields) {
			field.resetRevert();
		}
	}

	protected IModelRefreshContext<? extends IUnversionedReviewSummary> getContext() {
		return this.context;
	}

	/**
	 * Fields validate with fireEvents false so no field calls validityChanged itself; one
	 * validityChanged call after each loop updates the section once for all fields.
	 */
	private final IReviewMovingOnListener phaseChangeListener = new ReviewMovingOnAdapter() {

		@Override
		public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
			for (FieldActivity<?> field : fields) {
				field.validate(false);
			}
			validityChanged();
		}

		@Override
		public void explanationChanged(IReviewMovingOn movingOn, String explanation) {
			for (FieldActivity<?> field : fields) {
				field.validate(false);
			}
			validityChanged();
		}
	};
}
