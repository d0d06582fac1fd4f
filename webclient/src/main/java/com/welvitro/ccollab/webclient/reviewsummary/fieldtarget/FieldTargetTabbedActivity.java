/*
 * Base presenter for a tabbed section whose custom fields are grouped by review checklist.
 * Subclasses build their fields in doStart, normally through addCustomFields, which adds a view
 * row and a CustomFieldActivity for each field and files the activity under its checklist. Each
 * field reports back through validityChanged. That method works out which checklists hold an
 * invalid field, enables the done buttons, may switch the view into edit mode, asks the subclass
 * to mark tabs and fires a LocalStateChangedEvent. From start until onStop, phase and explanation
 * changes on the review's moving-on model trigger a full revalidation.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.ISelfUser;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.activity.CompositeSubActivity;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.ChecklistActivity;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.LocalStateChangedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class FieldTargetTabbedActivity extends CompositeSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>> implements FieldActivity.IValidityListener {

    private static final Logger LOGGER = Logger.getLogger(FieldTargetTabbedActivity.class.getName());
    private static final String ERROR_UNABLE_TO_MODIFY_UNASSIGNED_REVIEW_POOL_CUSTOM_FIELDS = "Unable to modify unassigned review pool custom fields.";

    protected final IHtmlLinkifier linkifier;
    protected final IErrorHandler errorHandler;
    protected final IUnversionedClientSystemGlobals systemGlobals;
    private final IFieldTargetTabbedView view;
    private final CustomFieldActivity.ICustomFieldActivityFactory customFieldActivityFactory;
    /**
     * Stays null until a subclass calls setCurrentUser; addCustomFields passes the current value
     * to each new CustomFieldActivity, so the user has to be set before fields are added.
     */
    private ISelfUser currentUser = null;
    /**
     * Set in start and cleared in onStop; addField treats null here as "not running yet".
     */
    protected IModelRefreshContext<? extends IUnversionedReviewSummary> context;
    protected EventBus eventBus;
    /**
     * Every field activity, custom or not, in insertion order; adding the same field twice leaves
     * one entry. Used to attach and detach the validity listener and to revalidate or reset all
     * fields.
     */
    private final Set<FieldActivity<?>> fields = Sets.newLinkedHashSet();
    /**
     * Custom field activities grouped by the checklist they were added for, in insertion order.
     * Only these lists decide which checklists count as invalid; fields added straight through
     * addField are not checked here.
     */
    protected final Map<IReviewChecklist, List<CustomFieldActivity>> customFieldActivities = Maps.newLinkedHashMap();
    /**
     * Becomes true only after doStart returns, so validityChanged ignores the calls made while
     * fields are being built, and start then runs it once for all of them.
     */
    private boolean started = false;

    public FieldTargetTabbedActivity(IFieldTargetTabbedView view, CustomFieldActivity.ICustomFieldActivityFactory customFieldActivityFactory, IUnversionedClientSystemGlobals systemGlobals, IHtmlLinkifier linkifier, IErrorHandler errorHandler) {
        this.view = view;
        this.customFieldActivityFactory = customFieldActivityFactory;
        this.systemGlobals = systemGlobals;
        this.linkifier = linkifier;
        this.errorHandler = errorHandler;
    }

    public static final int DEFAULT_COLUMN_INDEX = 1;

    /**
     * Adds a row to the grid for each custom field and wires a CustomFieldActivity for it. Saving
     * goes through saveChecklistItemCustomField: the saver casts this activity to
     * ChecklistActivity and the target to IChecklistItem, so this path expects that pairing. It
     * reads context, so it can run only from doStart or later.
     */
    protected void addCustomFields(
        IReviewChecklist reviewChecklist,
        StyledGrid tableForEdit,
        final ICustomFieldTarget target,
        List<? extends ICustomField> customFields,
        CustomFieldLayout layout,
        int startColumnIndex) {
        IReviewGeneralInfo generalInfo = context.getModel().getGeneralInfo();
        for (final ICustomField customField : customFields) {
            boolean isAllowedToModify;
            String whyNotAllowedToModify = null;

            // Fetched for each field from the same general info object, and also shown on the
            // field as information text.
            whyNotAllowedToModify = generalInfo.getWhyNotAllowedToModifyGeneralInfo();

            // A null or empty reason means modification is allowed: null gives true, while any
            // non-empty text gives false, which is passed to the view.
            isAllowedToModify = Strings.isNullOrEmpty(whyNotAllowedToModify);

            ICustomFieldView customFieldView = view.addCustomField(tableForEdit, customField, linkifier, context, layout,
                isAllowedToModify, startColumnIndex);
            customFieldView.addInformation(whyNotAllowedToModify);
            CustomFieldActivity customFieldActivity = customFieldActivityFactory.create(target, customField, customFieldView, currentUser, new CustomFieldActivity.ICustomFieldSaver() {
                @Override
                public void saveCustomField(IUnversionedClientApiAsync api, IUnversionedReviewSummary model, CustomField bean,
                    AsyncCallback<Void> callback) {
                    ((ChecklistActivity) FieldTargetTabbedActivity.this).saveChecklistItemCustomField(api, model, bean, ((IChecklistItem) target).getId(), callback);
                }
            });
            // Creates the checklist's list on first use, so later fields for the same checklist
            // are appended to it.
            if (!this.customFieldActivities.containsKey(reviewChecklist)) {
                this.customFieldActivities.put(reviewChecklist, new ArrayList<CustomFieldActivity>());
            }
            this.customFieldActivities.get(reviewChecklist).add(customFieldActivity);
            // Registered only after the activity is filed under its checklist, so a validity pass
            // triggered inside addField already counts it.
            addField(customFieldActivity);
        }
    }

    /**
     * Registers a field as a sub-activity. Before start (context null), start attaches the
     * listener later. Once running, the panel is revalidated at once and the field gets this
     * activity as its validity listener.
     */
    protected void addField(FieldActivity<?> fieldActivity) {
        fields.add(fieldActivity);
        addSubActivity(fieldActivity);
        if (context != null) {
            validityChanged();
            fieldActivity.setValidityListener(this);
        }
    }

    protected void setCurrentUser(ISelfUser currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Context and eventBus are stored before doStart, so subclass code that adds fields can read
     * the model, and the view is forced into view mode first. After doStart, a single
     * validityChanged covers all fields before listeners go onto each field and onto the review's
     * moving-on model.
     */
    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        super.start(eventBus, context);
        this.context = context;
        this.eventBus = eventBus;
        view.setEditable(false, false);
        doStart();
        started = true;
        validityChanged();
        for (FieldActivity<?> field : fields) {
            field.setValidityListener(this);
        }

        context.getModel().getGeneralInfo().getReviewSummary().getMovingOn().addMovingOnListener(phaseChangeListener);
    }

    protected abstract void doStart();

    /**
     * Detaches the field listeners and the moving-on listener while context still holds the model
     * the listener was added to, and only then clears context.
     */
    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        for (FieldActivity<?> field : fields) {
            field.setValidityListener(null);
        }
        context.getModel().getGeneralInfo().getReviewSummary().getMovingOn().removeMovingOnListener(phaseChangeListener);
        super.onStop(context);
        this.context = null;
    }

    /**
     * Adds no condition of its own; the answer is whatever the composite parent returns.
     */
    @Override
    public String mayStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        return super.mayStop(context);
    }

    /**
     * Lists each checklist, in insertion order, that has at least one invalid custom field. A
     * checklist with one valid and one invalid field is listed; one with only valid fields, or no
     * fields, is not.
     */
    private List<IReviewChecklist> getInvalidReviewChecklists() {
        List<IReviewChecklist> reviewChecklists = new ArrayList<IReviewChecklist>();
        for (Map.Entry<IReviewChecklist, List<CustomFieldActivity>> entry : customFieldActivities.entrySet()) {
            if (entry.getValue().stream().anyMatch(field -> !field.isValid())) {
                reviewChecklists.add(entry.getKey());
            }
        }
        return reviewChecklists;
    }

    /**
     * Called on every validity pass with the current invalid checklists; an empty list means no
     * tab is invalid.
     */
    public abstract void refreshInvalidChecklistTabsList(List<IReviewChecklist> invalidReviewChecklists);

    /**
     * The panel counts as valid only when no checklist holds an invalid custom field. Before start
     * finishes, nothing happens.
     */
    @Override
    public void validityChanged() {
        if (!started) {
            return;
        }
        List<IReviewChecklist> invalidReviewChecklists = getInvalidReviewChecklists();
        boolean valid = invalidReviewChecklists.isEmpty();
        // enable done button
        if (valid != view.isDoneEnabled()) {
            view.setDoneEnabled(valid);
        }
        // if the section is not in edit mode, switch to edit mode when it should be enabled automatically
        if (!view.isEditable()) {
            IUnversionedReviewSummary model = context.getModel();
            boolean enableEditMode = ReviewSummaryActivity.isAutoEnableSectionEditMode(
                systemGlobals, model, valid, model.getGeneralInfo().getWhyNotAllowedToModifyGeneralInfo());
            if (enableEditMode) {
                // Passes false for clickEditButton because this switch is automatic rather than a
                // button click.
                view.setEditable(true, false);
            }
        }

        refreshInvalidChecklistTabsList(invalidReviewChecklists);

        // Relies on the eventBus stored in start, which the started check above ensures has
        // happened.
        eventBus.fireEvent(new LocalStateChangedEvent(valid, getSource()));
    }

    /**
     * Identifies this panel in the LocalStateChangedEvent fired by validityChanged.
     */
    protected abstract LocalStateChangedEvent.Source getSource();

    /**
     * Called by the view just before it switches into edit mode; calls resetRevert on every field,
     * custom or not.
     */
    protected void onEditModeEnabled() {
        for (FieldActivity<?> field : fields) {
            field.resetRevert();
        }
    }

    protected IModelRefreshContext<? extends IUnversionedReviewSummary> getContext() {
        return context;
    }

    /**
     * Added to the review's moving-on model in start and removed in onStop. A phase change and a
     * changed explanation are handled the same way: each field runs validate(false), then
     * validityChanged updates the done buttons and tabs.
     */
    private final IReviewMovingOnListener phaseChangeListener = new ReviewMovingOnAdapter() {
        @Override
        public void phaseChanged(IReviewMovingOn movingOn, Phase changedPhase) {
            for (FieldActivity<?> field : fields) {
                field.validate(false);
            }
            validityChanged();
        }

        @Override
        public void explanationChanged(IReviewMovingOn movingOn, String oldExplanation) {
            for (FieldActivity<?> field : fields) {
                field.validate(false);
            }
            validityChanged();
        }
    };

}
