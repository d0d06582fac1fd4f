/*
 * Shows each review participant's template-defined custom fields in two forms: a sortable read
 * table, fed by a ListDataProvider ordered by display name, and an edit grid holding a header row
 * plus name and editor rows for every participant. doStart builds one cell and one column per
 * participant custom field of the template, in template order, so customFieldColumns,
 * customFieldCells and the template's field list share indexes. Phase changes add or remove read
 * columns and rebuild the grid from the fields visible in that phase. Participant additions,
 * removals and field changes refresh rows, a non-empty reason blocks editing, and onStop undoes
 * what doStart set up.
 */
package com.welvitro.ccollab.webclient.reviewsummary.pcf;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.ISelfUser;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.cell.DefaultColumnSortHandler;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.linkify.MultiUserTextCell;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.CustomFieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldTargetActivity;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.LocalStateChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on inherited state and helpers (context, linkifier, addCustomFields, removeCustomFields,
 * setCurrentUser) and supplies the participant-specific save call and event source.
 */
public class PCFActivity extends FieldTargetActivity
{
    private final IPCFView view;
    //List of users that are participated in current review
    private List<IUser> participatingUsers = new ArrayList<IUser>();

    /**
     * Any change to the participant set re-sorts the read table; a removal also clears
     * per-participant state in every cell, in participatingUsers and in the inherited field
     * editors.
     */
    private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter() {
        public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
            refresh();
        }

        public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
            refresh();

            // Every cell is told about every removed participant, so a field column hidden in the
            // current phase is cleared as well.
            for(MultiUserTextCell<IReviewParticipant> cell : customFieldCells)
                for(IReviewParticipant participant : removedParticipants)
                    cell.dispose(participant);

            List<? extends ICustomField> customFields = ((IUnversionedReviewSummary)context.getModel()).getGeneralInfo()
                    .getTemplate().getParticipantCustomFields();
            // List.remove drops only the first matching user, once per removed participant.
            for(IReviewParticipant participant : removedParticipants) {
                participatingUsers.remove(participant.getUser());
                removeCustomFields(participant, customFields);
            }
        }

    };
    /**
     * A non-empty reason forces the view out of edit mode before it is forwarded; a null or empty
     * reason leaves the mode as it is but is still forwarded so the view can re-enable its Edit
     * button.
     */
    private final IReviewGeneralInfoListener generalInfoListener = new ReviewGeneralInfoAdapter() {
        public void whyNotAllowedToModifyReviewChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify) {
            if (!Strings.isNullOrEmpty(whyNotAllowedToModify)) {
                view.setEditable(false, false);
            }
            view.setWhyNotAllowedToModify(whyNotAllowedToModify);
        }
    };

    private final ICustomFieldListener customFieldListener = new ICustomFieldListener() {
        public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue) {
            // The cast holds because this listener is only registered on all participants in
            // doStart.
            IReviewParticipant participant = (IReviewParticipant) target;

            refresh(participant);
        }
    };

    /**
     * Keeps the read columns and the edit grid in step with the phase. The loop relies on
     * customFieldColumns matching the template's field order, which the assert checks only by
     * size. visibleColumns counts the fields shown so far and is also where a missing column goes.
     * Fields that are now hidden lose their column and have their cell state disposed.
     */
    private final IReviewMovingOnListener phaseChangeListener = new ReviewMovingOnAdapter() {
        public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
            List<? extends ICustomField> customFields = ((IUnversionedReviewSummary)context.getModel()).getGeneralInfo()
                    .getTemplate()
                    .getParticipantCustomFields();
            assert customFields.size() == customFieldColumns.size();
            int visibleColumns = 0;
            for (int i = 0; i < customFieldColumns.size(); i++) {
                ICustomField customField = customFields.get(i);
                Column<IReviewParticipant, Set<String>> column = customFieldColumns.get(i);
                // getColumnIndex gives -1 when the column is not in the table.
                boolean columnPresent = (getTableForRead().getColumnIndex(column) != -1);
                if (customField.getVisiblePhases().contains(phase)) {
                    ++visibleColumns;
                    if (!columnPresent) {
                        // The description becomes a hover title and the title becomes the header
                        // text; both are escaped, and only the fixed span markup is trusted.
                        SafeHtml header = new SafeHtmlBuilder().append(SafeHtmlUtils.fromTrustedString("<span title=\""))
                                .appendEscaped(customField.getDescription())
                                .append(SafeHtmlUtils.fromTrustedString("\">"))
                                .appendEscaped(customField.getTitle())
                                .appendHtmlConstant("</span>")
                                .toSafeHtml();
                        // Index 0 holds the Name column added by configureTable, so the n-th
                        // visible field goes to index n. For example, with fields A, B and C where
                        // only A and C are visible, A is inserted at 1 and C at 2.
                        getTableForRead().insertColumn(visibleColumns, column, header);
                    }
                }
                else {
                    if (columnPresent) {
                        getTableForRead().removeColumn(column);
                        customFieldCells.get(i).disposeAll();
                    }
                }
            }

            // The grid is rebuilt from scratch, because addHeaderToTableForEdit first clears every
            // participant row.
            addHeaderToTableForEdit(phase);

            for (IReviewParticipant participant : movingOn.getReviewSummary().getParticipants()) {
                addParticipantToTableForEdit(participant, phase);
            }

            // The whole section is hidden when no participant field is visible in this phase.
            view.setVisible(visibleColumns > 0);
        }
    };

    /**
     * Resets the grid to a single header row: "Name" in column 0, then one title per field visible
     * in the phase, so k visible fields give k + 1 columns.
     */
    private void addHeaderToTableForEdit(Phase phase) {
        removeAllParticipantsFromTableForEdit();

        // After removeAllParticipantsFromTableForEdit the grid has zero rows, so this inserts row
        // 0.
        view.getTableForEdit().insertRow(view.getTableForEdit().getRowCount());

        Label nameLabel = new Label("Name");
        nameLabel.setStyleName("cellTableHeader");
        view.getTableForEdit().setWidget(0, 0, nameLabel);

        List<? extends ICustomField> customFields = context.getModel().getGeneralInfo()
                .getTemplate().getParticipantCustomFields();

        int columnCount = 0;
        for (ICustomField customField : customFields) {
            if (customField.getVisiblePhases().contains(phase)) {
                ++columnCount;
                Label titleLabel = new Label(customField.getTitle());
                titleLabel.addStyleName("cellTableHeader");
                // The grid is widened before each setWidget so the target column exists.
                view.getTableForEdit().resizeColumns(columnCount + 1);
                view.getTableForEdit().setWidget(0, columnCount, titleLabel);
            }
        }
    }

    /**
     * Does nothing when no field is visible, so a participant gets grid rows, and a place in
     * participatingUsers, only if there is something to edit.
     */
    private void addParticipantToTableForEdit(IReviewParticipant participant, Phase phase) {
        List<ICustomField> visibleCustomFields = getVisibleCustomFields(phase);
        if (!visibleCustomFields.isEmpty()) {
            int row = view.getTableForEdit().insertRow(view.getTableForEdit().getRowCount());

            Label nameLabel = new Label(participant.getDisplayName());
            view.getTableForEdit().setWidget(row, 0, nameLabel);

            // A second, empty row is appended below the name row before the participant's inline
            // editors are added.
            view.getTableForEdit().insertRow(view.getTableForEdit().getRowCount());

            addCustomFields(participant, visibleCustomFields, participant, CustomFieldLayout.INLINE);

            participatingUsers.add(participant.getUser());
        }
    }

    /**
     * Inherited editors are removed before the grid is cleared of its widgets and shrunk to zero
     * rows and one column.
     */
    private void removeAllParticipantsFromTableForEdit()
    {
        removeCustomFields();

        view.getTableForEdit().clear(true);

        view.getTableForEdit().resize(0, 1);
    }

    /**
     * Filters the template's participant fields by phase and keeps their template order; the list
     * is empty when none is visible.
     */
    private List<ICustomField> getVisibleCustomFields(Phase phase) {
        List<? extends ICustomField> customFields = context.getModel().getGeneralInfo()
                .getTemplate().getParticipantCustomFields();

        List<ICustomField> visibleCustomFields = new ArrayList<ICustomField>();
        for (ICustomField customField : customFields) {
            if (customField.getVisiblePhases().contains(phase)) {
                visibleCustomFields.add(customField);
            }
        }
        return visibleCustomFields;
    }

    @SuppressWarnings({"unchecked"})
    private final IReviewParticipantListener participantAllListener = new ReviewParticipantAdapter() {
        // If this user already has grid rows, the whole grid is rebuilt for the current phase;
        // otherwise only this participant's rows are appended.
        public void roleChanged(IReviewParticipant participant, IRole role) {
            Phase currentPhase = ((IUnversionedReviewSummary)context.getModel()).getMovingOn().getPhase();

            if(participatingUsers.contains(participant.getUser())) {
                addHeaderToTableForEdit(currentPhase);
                for (IReviewParticipant curParticipant :
                        ((IUnversionedReviewSummary)context.getModel()).getMovingOn().getReviewSummary().getParticipants()) {
                    addParticipantToTableForEdit(curParticipant, currentPhase);
                }
            }
            else {
                addParticipantToTableForEdit(participant, currentPhase);
            }
        }
    };
    /**
     * Row source for the read table; refresh() replaces its whole list.
     */
    private final ListDataProvider<IReviewParticipant> dataProvider = new ListDataProvider<IReviewParticipant>();
    /**
     * Maps each participant to its row position as of the last full refresh().
     */
    private final Map<IReviewParticipant, Integer> dataIndex = Maps.newHashMap();
    /**
     * Collects the sort handler registration so that onStop can remove it.
     */
    private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
    /**
     * Indexed like the template's participant custom fields and like customFieldCells.
     */
    private final List<Column<IReviewParticipant, Set<String>>> customFieldColumns = Lists.newArrayList();
    private final List<MultiUserTextCell<IReviewParticipant>> customFieldCells = Lists.newArrayList();
    /**
     * Created in doStart and set to null in onStop.
     */
    private DefaultColumnSortHandler<IReviewParticipant> sortHandler;

    @Inject
    public PCFActivity(IPCFView view, CustomFieldActivity.ICustomFieldActivityFactory customFieldActivityFactory,
                       IUnversionedClientSystemGlobals systemGlobals,
                       IHtmlLinkifier linkifier,
                       IErrorHandler errorHandler) {
        // The same view goes to the superclass, and the current user is taken from the system
        // globals.
        super(view, customFieldActivityFactory, systemGlobals, linkifier, errorHandler);
        this.view = view;
        ISelfUser selfUser = systemGlobals.getSelf();
        setCurrentUser(selfUser);
    }

    private IsCellTable<IReviewParticipant> getTableForRead() {
        return view.getTableForRead();
    }

    /**
     * The columns built here are not added to the table; only phaseChangeListener inserts them,
     * and it is passed to ReviewMovingOnAdapter.init before the provider is attached and filled.
     */
    protected void doStart() {
        view.setPresenter(this);

        final IUnversionedReviewSummary model = context.getModel();
        final IReviewGeneralInfo generalInfo = model.getGeneralInfo();
        final IReviewMovingOn movingOn = model.getMovingOn();
        final IReviewTemplate reviewTemplate = generalInfo.getTemplate();

        sortHandler = new DefaultColumnSortHandler<IReviewParticipant>(dataProvider);
        handlerRegistration.add(getTableForRead().addColumnSortHandler(sortHandler));

        final ArrayList<? extends ICustomField> customFields = reviewTemplate.getParticipantCustomFields();
        for (final ICustomField customField : customFields) {
            // Each field gets its own cell, bound to the read table, the data provider, the
            // linkifier and the context.
            MultiUserTextCell<IReviewParticipant> cell = new MultiUserTextCell<IReviewParticipant>(getTableForRead(), dataProvider, linkifier, context);
            Column<IReviewParticipant, Set<String>> column = new Column<IReviewParticipant, Set<String>>(cell) {
                public Set<String> getValue(IReviewParticipant participant) {
                    return participant.getCustomFieldValue(customField);
                }
            };
            column.setSortable(true);
            // Sorting compares the string forms of the value sets, such as "[a, b]" against "[c]".
            sortHandler.setCustomComparator(column, Ordering.usingToString());

            customFieldCells.add(cell);
            customFieldColumns.add(column);
        }

        ReviewMovingOnAdapter.init(movingOn, phaseChangeListener);

        dataProvider.addDataDisplay(getTableForRead());
        refresh();

        // The model, field, phase and general-info listeners are attached only when the context
        // runs this deferred command, so earlier model events do not reach them.
        context.scheduleDeferredUpdate(new Scheduler.ScheduledCommand() {
            public void execute() {
                model.addReviewSummaryListener(reviewSummaryListener);
                for (ICustomField customField : customFields) {
                    ReviewSummaryAdapter.allHelper(model).allParticipants()
                            .addCustomFieldListener(customField, customFieldListener, false);
                }
                movingOn.addMovingOnListener(phaseChangeListener);
                generalInfo.addReviewGeneralInfoListener(generalInfoListener);
            }
        });

        // Applies the current reason at once, so the Edit button and edit mode match the model
        // before any change event arrives.
        generalInfoListener.whyNotAllowedToModifyReviewChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyReview());

        // Unlike the listeners above, the role listener is registered right away.
        ReviewSummaryAdapter.allHelper(model).allParticipants().addReviewParticipantListener(participantAllListener,
                false);
    }

    @Override
    protected void saveCustomField(IUnversionedClientApiAsync api, IUnversionedReviewSummary model, CustomField bean,
                                   IUser user, AsyncCallback<Void> callback) {
        // Sends the field bean for this review and the given user's id, and hands the caller's
        // callback straight through.
        api.participantSetCustomField(model.getReviewId(), user.getId(), bean, callback);
    }

    /**
     * Reverses doStart: the listeners are detached, the data and the display are released, and the
     * column and cell lists are emptied so that a later doStart can rebuild them.
     */
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        IUnversionedReviewSummary reviewSummary = context.getModel();
        reviewSummary.removeReviewSummaryListener(reviewSummaryListener);

        for (final ICustomField customField : reviewSummary.getGeneralInfo().getTemplate().getParticipantCustomFields()) {
            ReviewSummaryAdapter.allHelper(reviewSummary).allParticipants().removeCustomFieldListener(customField, customFieldListener);
        }

        reviewSummary.getMovingOn().removeMovingOnListener(phaseChangeListener);

        // The list is cleared and flushed before the display is detached, so the table is left
        // showing no rows.
        dataProvider.getList().clear();
        dataProvider.flush();
        dataProvider.removeDataDisplay(getTableForRead());
        dataIndex.clear();

        handlerRegistration.removeHandler();
        sortHandler = null;

        // Only columns present in the table are removed; a field hidden in the current phase has
        // no column there.
        for (Column<IReviewParticipant, ?> column : customFieldColumns) {
            if (getTableForRead().getColumnIndex(column) != -1) {
                getTableForRead().removeColumn(column);
            }
        }
        customFieldColumns.clear();

        for (MultiUserTextCell<?> cell : customFieldCells) {
            cell.disposeAll();
        }
        customFieldCells.clear();

        ReviewSummaryAdapter.allHelper(context.getModel()).allParticipants().removeReviewParticipantListener(
                participantAllListener);
        context.getModel().getGeneralInfo().removeReviewGeneralInfoListener(generalInfoListener);

        view.setPresenter(null);

        super.onStop(context);
    }

    /**
     * Identifies local state changes coming from the participant custom-field section.
     */
    protected LocalStateChangedEvent.Source getSource() {
        return LocalStateChangedEvent.Source.PARTICIPANT_CUSTOM_FIELDS;
    }

    /**
     * Replaces the participant with itself so the provider redraws that row. The participant must
     * already be in the list, because indexOf would give -1 and set would throw.
     */
    private void refresh(IReviewParticipant participant) {
        dataProvider.getList().set(dataProvider.getList().indexOf(participant), participant);
    }

    /**
     * Rebuilds the read rows from the model, sorted with case-sensitive String.compareTo on
     * display names: "Al" and "bo" sort as Al, bo, while "Zed" comes before "amy".
     */
    private void refresh() {
        List<IReviewParticipant> participants = Lists.newArrayList(context.getModel().getParticipants());

        Collections.sort(participants, new Comparator<IReviewParticipant>() {
            public int compare(IReviewParticipant o1, IReviewParticipant o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        dataIndex.clear();
        for (int i = 0; i < participants.size(); ++i) {
            dataIndex.put(participants.get(i), i);
        }

        dataProvider.setList(participants);
    }

    /**
     * Adds the sortable Name column. The view constructor calls this, so Name is always column 0
     * and the custom field columns come after it.
     */
    static void configureTable(IsCellTable<IReviewParticipant> table) {
        TextCell cell = new TextCell();
        Column<IReviewParticipant, String> column = new Column<IReviewParticipant, String>(cell) {
            public String getValue(IReviewParticipant participant) {
                return participant.getDisplayName();
            }
        };
        column.setSortable(true);
        table.addColumn(column, "Name");
    }
}
