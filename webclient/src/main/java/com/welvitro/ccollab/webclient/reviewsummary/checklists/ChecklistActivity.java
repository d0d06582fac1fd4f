/*
 * Shows each checklist of a review as a tab with two tables: a sortable CellTable for reading, fed
 * by a per-checklist ListDataProvider, and a StyledGrid for editing that is rebuilt from scratch
 * on every update. doStart builds one tab per checklist and registers model listeners. Item,
 * custom-field, phase and summary events then drive the update methods, which keep custom-field
 * columns in step with the current phase and refresh progress counts, row titles and tab status. A
 * click on a status image calls the API to flip item status, and the model refresh brings the
 * change back through the listeners. The maps keyed by checklist, including the tab-index map, are
 * shared state that createTab fills and that removeTab and onStop empty.
 */
package com.welvitro.ccollab.webclient.reviewsummary.checklists;

import com.google.common.base.Strings;
import com.google.common.collect.Ordering;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.cell.DefaultColumnSortHandler;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldHelper;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.linkify.MultiUserTextCell;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.add.AddChecklistsActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.CustomFieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldTargetTabbedActivity;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.LocalStateChangedEvent;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ChecklistActivity extends FieldTargetTabbedActivity implements IUserDateTimeFormat {
	/**
	 * Style name given to each header label in the edit grid.
	 */
	private static final String CELL_TABLE_HEADER_STYLE = "cellTableHeader";

	/**
	 * Fixed positions of the four main columns in the edit grid. Custom-field columns start at
	 * MAIN_COLUMNS_COUNT, so status, title, user and date occupy indexes 0 to 3.
	 */
	private static final int HEADER_ROW_INDEX = 0;
	private static final int MAIN_COLUMNS_COUNT = 4;
	private static final int STATUS_COLUMN_INDEX = 0;
	private static final int TITLE_COLUMN_INDEX = 1;
	private static final int USER_COLUMN_INDEX = 2;
	private static final int DATE_COLUMN_INDEX = 3;

	private static final String STATUS_COLUMN_HEADER = "Status";
	private static final String TITLE_COLUMN_HEADER = "Title";
	private static final String USER_COLUMN_HEADER = "User";
	private static final String DATE_COLUMN_HEADER = "Date";

	/**
	 * Resource bundle created through GWT deferred binding; its custom-field style is handed to
	 * every TitleTextCell.
	 */
	private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);
	private static final ICustomFieldStyle STYLE = COMMON_RESOURCES.customFieldStyle();

    private static final int TOTAL_COLUMNS_COUNT = 4;
    /**
     * Shown in place of the user and date for unchecked items, and for a null date in the read
     * table.
     */
    private static final String DISABLE_VALUE = "--";

	private IChecklistView view;
	private final AddChecklistsActivity addActivity;

    /**
     * Per-checklist state. LinkedHashMap keeps insertion order, so refreshCountsAndTitles walks
     * checklists in tab-creation order. The column and cell lists hold one entry per checklist
     * custom field, in the order of getChecklistCustomFields, and updateTableForRead pairs fields
     * with columns by that index.
     */
    private final Map<IReviewChecklist, ListDataProvider<IChecklistItem>> dataProviderMap = new LinkedHashMap<>();
	private final Map<IReviewChecklist, List<Column>> customFieldColumnMap = new LinkedHashMap<>();
	private final Map<IReviewChecklist, List<MultiUserTextCell<IChecklistItem>>> customFieldCellMap = new LinkedHashMap<>();
	/**
	 * Maps each checklist to its position in the view's tab panel; removeTab shifts later entries
	 * down so the indexes keep matching the panel.
	 */
	private final Map<IReviewChecklist, Integer> reviewChecklistToTabIndex = new HashMap<>();
    private UserDateTimeFormat userDateTimeFormat;

	/**
	 * Phase last reported to phaseChangeListener; it decides which custom-field columns both
	 * tables show.
	 */
	private Phase currentPhase;

	private IUnversionedClientApiAsync api;
	/**
	 * Read and written only by setEditMode, which starts or stops addActivity when the value
	 * changes.
	 */
	private boolean editMode = false;

	/**
	 * Fires when an item's status, user or timestamp changes. It rebuilds that checklist's edit
	 * grid, swaps the item into the read list so its row redraws, then refreshes counts, row
	 * titles and the tab status. It is registered on each item in createTab's deferred update and
	 * removed in onStop.
	 */
	final IChecklistItemListener checklistItemListener = (checklistItem, newStatus, newUser, newTimestamp) -> {
		updateTableForEdit(getReviewChecklistByItem(checklistItem));
		updateChecklistItemTableForRead(checklistItem);
		refreshCountsAndTitles();
		refreshTabStatus(getReviewChecklistByItem(checklistItem));
	};

	/**
	 * A changed custom-field value redraws the item's read row. Only big string fields are shown
	 * as multi-line cells and can change the row height, so only they trigger a height refresh of
	 * the checklist's tab.
	 */
	private final ICustomFieldListener customFieldListener = (target, customField, newValue) -> {
		IChecklistItem checklistItem = (IChecklistItem) target;
		updateChecklistItemTableForRead(checklistItem);

		if (customField instanceof DMCustomFieldStringBig) {
			IReviewChecklist reviewChecklist = getReviewChecklistByItem(checklistItem);
			Integer checklistIndex = reviewChecklistToTabIndex.get(reviewChecklist);
			view.refreshTabPanelHeight(checklistIndex);
		}
	};

    /**
     * Wraps the sort handler so that, after sorting, the reordered list is pushed to the table
     * with flush and row titles are recomputed. Titles are set by list position, so without this
     * they would stay on the rows of the old order.
     */
    private DefaultColumnSortHandler<IChecklistItem> createSortHandler(ListDataProvider<IChecklistItem> dataProvider) {
        return new DefaultColumnSortHandler<IChecklistItem>(dataProvider) {
            @Override
            public void onColumnSort(ColumnSortEvent event) {
                super.onColumnSort(event);
                dataProvider.flush();
                refreshCountsAndTitles();
            }
        };
    }

	private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter() {
		public void templateChecklistChanged(IReviewSummary reviewSummary, List<? extends ITemplateChecklist> templateChecklists) {
			// addActivity gets its own copy of the template list.
			addActivity.initTemplateChecklists(new ArrayList<>(templateChecklists));
			view.refreshDoneButtonVisibility();
		}

		// Only checklists that have no tab yet get one, so a repeated notification does not build
		// a second tab. Tabs added here are always closable, and both tables are filled for the
		// current phase.
		public void reviewChecklistAdded(IReviewSummary reviewSummary, List<? extends IReviewChecklist> addedReviewChecklists) {
			for (IReviewChecklist reviewChecklist : addedReviewChecklists) {
				if (!reviewChecklistToTabIndex.containsKey(reviewChecklist)) {
					createTab(reviewChecklist, true);
					updateTableForRead(reviewChecklist);
					updateTableForEdit(reviewChecklist);
				}
			}
			// Re-applies the view's current editable flag so the tabs built above follow it.
			view.setEditable(view.isEditable(), false);
			validityChanged();
			view.setWhyNotAllowedToModify(reviewSummary.getGeneralInfo().getWhyNotAllowedToModifyChecklist());
            refreshCountsAndTitles();
        }

		// Only checklists that still have a tab are torn down, so a checklist reported twice is
		// removed once.
		public void reviewChecklistRemoved(IReviewSummary reviewSummary, List<? extends IReviewChecklist> deletedReviewChecklists) {
			for (IReviewChecklist reviewChecklist : deletedReviewChecklists) {
				if (reviewChecklistToTabIndex.containsKey(reviewChecklist)) {
					removeTab(reviewChecklist);
				}
			}
			view.setEditable(view.isEditable(), false);
			validityChanged();
			view.setWhyNotAllowedToModify(reviewSummary.getGeneralInfo().getWhyNotAllowedToModifyChecklist());
            refreshCountsAndTitles();
        }
	};

	private final IReviewMovingOnListener phaseChangeListener = new ReviewMovingOnAdapter() {
		// A new phase can change which custom fields are visible, so both tables of every
		// checklist are rebuilt for it.
		public void phaseChanged(IReviewMovingOn movingOn, Phase phase) {
			currentPhase = phase;
			updateTablesForRead();
			updateTablesForEdit();
		}
	};

	/**
	 * Forwards the reasons that block checklist changes to the view; a null or empty reason means
	 * changes are allowed, as allowToModifyItem checks.
	 */
	private final IReviewGeneralInfoListener generalInfoListener = new ReviewGeneralInfoAdapter() {
		@Override
		public void whyNotAllowedToModifyChecklistIgnoreCompletedChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify) {
			view.setWhyNotAllowedToModifyIgnoreCompleted(whyNotAllowedToModify);
		}

		@Override
		public void whyNotAllowedToModifyChecklistChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify) {
			view.setWhyNotAllowedToModify(whyNotAllowedToModify);
		}
	};

	/**
	 * Status cell of the read table. It re-reads the status on each render, and a click toggles
	 * the item only when it landed on the status image and the review allows changes.
	 */
	private final Cell<IChecklistItem> stateCell = new AbstractCell<IChecklistItem>("click") {
        @Override
        public void render(Context context, IChecklistItem checklistItem, SafeHtmlBuilder sb) {
            view.fillStatusSafeHtmlbuilder(sb, checklistItem.getStatus(), null);
        }

        @Override
        public void onBrowserEvent(Context context, Element parent, IChecklistItem checklistItem,
                                   NativeEvent event, ValueUpdater<IChecklistItem> valueUpdater) {
            super.onBrowserEvent(context, parent, checklistItem, event, valueUpdater);
            if (isEventFromStatusImg(event) && allowToModifyItem()) {
				toggleChecklistItem(checklistItem);
            }
        }
    };

	/**
	 * Header cell for the status column. It shows checked only when every item is checked
	 * (allMatch gives true for an empty checklist), and a click on its image toggles the whole
	 * checklist.
	 */
	private final Cell<IReviewChecklist> stateHeaderCell = new AbstractCell<IReviewChecklist>("click") {
		@Override
		public void render(Context context, IReviewChecklist value, SafeHtmlBuilder sb) {
			view.fillStatusSafeHtmlbuilder(sb,
					value.getChecklistItems().stream().allMatch(IChecklistItem::getStatus),
					STATUS_COLUMN_HEADER);
		}

		@Override
		public void onBrowserEvent(Context context, Element parent, IReviewChecklist value,
								   NativeEvent event, ValueUpdater<IReviewChecklist> valueUpdater) {
			super.onBrowserEvent(context, parent, value, event, valueUpdater);
			if (isEventFromStatusImg(event) && allowToModifyItem()) {
				toggleChecklist(value);
			}
		}
	};


	/**
	 * Stores the collaborators and passes itself to DateUtils so the user's date-time format can
	 * arrive through setUserDateTimeFormat; until then getUserDateTimeFormat falls back to a
	 * default UserDateTimeFormat.
	 */
	@Inject
	public ChecklistActivity(IChecklistView view,
							 AddChecklistsActivity addActivity,
							 CustomFieldActivity.ICustomFieldActivityFactory customFieldActivityFactory,
							 IUnversionedClientSystemGlobals systemGlobals,
							 IHtmlLinkifier linkifier,
							 IUnversionedClientApiAsync api,
							 IErrorHandler errorHandler) {
		super(view, customFieldActivityFactory, systemGlobals, linkifier, errorHandler);
		this.view = view;
		this.addActivity = addActivity;
		this.api = api;
		DateUtils.setUserDateTimeFormatFromApi(this, api, errorHandler);
	}

	@Override
	protected void doStart() {
		// addActivity starts before the visibility check, so it runs even when the section stays
		// hidden.
		addActivity.start(eventBus, context);

		List<? extends IReviewChecklist> reviewChecklists = context.getModel().getReviewChecklists();

		// A hidden section returns here without building tabs or registering any listener.
		if (!systemGlobals.supportsChecklists() || reviewChecklists.isEmpty()) {
			view.setVisible(false);
			return;
		}

		for (IReviewChecklist reviewChecklist : reviewChecklists) {
			// Tabs are created closable only when the review has at least two checklists.
			createTab(reviewChecklist, reviewChecklists.size() > 1);
		}

		view.setVisible(true);
		view.setPresenter(this);

		IUnversionedReviewSummary model = context.getModel();

		// Seeds the view with the current reasons by calling the listener directly, before it is
		// registered for later changes.
		generalInfoListener.whyNotAllowedToModifyChecklistIgnoreCompletedChanged(model.getGeneralInfo(), model.getGeneralInfo().getWhyNotAllowedToModifyChecklistIgnoreCompleted());
		generalInfoListener.whyNotAllowedToModifyChecklistChanged(model.getGeneralInfo(), model.getGeneralInfo().getWhyNotAllowedToModifyChecklist());
		model.getMovingOn().addMovingOnListener(phaseChangeListener);
		ReviewMovingOnAdapter.init(model.getMovingOn(), phaseChangeListener);
		model.addReviewSummaryListener(reviewSummaryListener);
		model.getGeneralInfo().addReviewGeneralInfoListener(generalInfoListener);

        // Runs after every tab exists, so the progress covers the items of all checklists.
        refreshCountsAndTitles();
    }

	/**
	 * Undoes what doStart and createTab set up: removes item, custom-field, phase, summary and
	 * general-info listeners, detaches and empties each data provider, disposes the custom-field
	 * cells and clears the column and cell maps.
	 */
	@Override
	public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		IUnversionedReviewSummary reviewSummary = context.getModel();
		for (IReviewChecklist reviewChecklist : reviewSummary.getReviewChecklists()) {
			reviewChecklist.getChecklistItems().forEach(item -> {
				item.removeChecklistItemListener(checklistItemListener);
			});

			reviewChecklist.getChecklistCustomFields().forEach(customField -> {
				// Custom-field listeners were added per field across all checklist items of the
				// review, so they are removed the same way.
				ReviewSummaryAdapter.allHelper(reviewSummary).allChecklistItems().removeCustomFieldListener(customField, customFieldListener);
			});
		}

		reviewSummary.getMovingOn().removeMovingOnListener(phaseChangeListener);
		reviewSummary.removeReviewSummaryListener(reviewSummaryListener);

		for  (Map.Entry<IReviewChecklist, ListDataProvider<IChecklistItem>> entry : dataProviderMap.entrySet()) {
            ListDataProvider<IChecklistItem> dataProvider = entry.getValue();
            Integer tabIndex = reviewChecklistToTabIndex.get(entry.getKey());

			// Each table is detached before its list is cleared, so the clear and flush no longer
			// reach it.
			dataProvider.removeDataDisplay(view.getTableForRead(tabIndex));
			dataProvider.getList().clear();
			dataProvider.flush();
		}
		view.onStop();
		customFieldColumnMap.clear();
		// Cells are disposed before the map is cleared, since the map holds the only references
		// kept here.
		customFieldCellMap.values().stream().flatMap(List::stream).forEach(MultiUserTextCell::disposeAll);
		customFieldCellMap.clear();
		context.getModel().getGeneralInfo().removeReviewGeneralInfoListener(generalInfoListener);
		view.setPresenter(null);
		super.onStop(context);
	}

	/**
	 * The tab index is the panel's widget count taken before view.createTab adds the tab, so the
	 * first tab gets 0 and the next 1. Items are copied into a new list so sorting and row updates
	 * act on the copy, not on the model's list.
	 */
	private void createTab(IReviewChecklist reviewChecklist, boolean closable) {
		reviewChecklistToTabIndex.put(reviewChecklist, view.getTabPanel().getWidgetCount());
		List<IChecklistItem> checklistItems = new ArrayList<>(reviewChecklist.getChecklistItems());

		CellTable<IChecklistItem> tableForRead = view.createTab(reviewChecklist.getId(), reviewChecklist.getTitle(), closable, reviewChecklist.isMandatory(),
				(int) checklistItems.stream().filter(IChecklistItem::getStatus).count(),
				checklistItems.size());

		// The header's value is the checklist itself, so stateHeaderCell can read all of its
		// items.
		Header<IReviewChecklist> columnHeader = new Header<IReviewChecklist>(stateHeaderCell) {
			@Override
			public IReviewChecklist getValue() {
				return reviewChecklist;
			}
		};
		Column<IChecklistItem, IChecklistItem> statusColumn = createStatusColumn(stateCell);
		tableForRead.addColumn(statusColumn, columnHeader);
		// createStatusColumn marks the column sortable; the read table switches that off here.
		statusColumn.setSortable(false);

		Column<IChecklistItem, String> titleColumn = new Column<IChecklistItem, String>(new TitleTextCell(linkifier, context, STYLE)) {
			@Override
			public String getValue(IChecklistItem checklistItem) {
				return checklistItem.getName();
			}
		};

		titleColumn.setSortable(true);
		tableForRead.addColumn(titleColumn, TITLE_COLUMN_HEADER);

		Column<IChecklistItem, String> userColumn = createUserColumn();
		tableForRead.addColumn(userColumn, USER_COLUMN_HEADER);

		Column<IChecklistItem, Date> dateColumn = createDateColumn();
		tableForRead.addColumn(dateColumn, DATE_COLUMN_HEADER);

		ListDataProvider<IChecklistItem> listDataProvider = new ListDataProvider<>(checklistItems);
		dataProviderMap.put(reviewChecklist, listDataProvider);

		DefaultColumnSortHandler<IChecklistItem> sortHandler = createSortHandler(listDataProvider);

		MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
		handlerRegistration.add(tableForRead.addColumnSortHandler(sortHandler));
		handlerRegistration.add(handlerRegistration);

		// Custom-field columns are built here but not added; updateTableForRead inserts them
		// according to the current phase.
		List<? extends ICustomField> customFields = reviewChecklist.getChecklistCustomFields();

		customFieldColumnMap.put(reviewChecklist, new ArrayList<>());
		customFieldCellMap.put(reviewChecklist, new ArrayList<>());

		for (ICustomField customField : customFields) {
			// Each custom field gets its own cell bound to the table and data provider; the cell
			// is kept so it can be disposed when its column is removed or the tab closes.
			MultiUserTextCell<IChecklistItem> cell = new MultiUserTextCell<>(tableForRead, listDataProvider, linkifier, context);
			if (customField instanceof DMCustomFieldStringBig) {
				cell.setIsMultiLineCustomField(true);
			}
			Column<IChecklistItem, Set<String>> column = new Column<IChecklistItem, Set<String>>(cell) {
				@Override
				public Set<String> getValue(IChecklistItem checklistItem) {
					return checklistItem.getCustomFieldValue(customField);
				}
			};
			column.setSortable(true);
			// Value sets are compared by their string form, so a set printing [a] sorts before one
			// printing [b].
			sortHandler.setCustomComparator(column, Ordering.usingToString());

			customFieldCellMap.get(reviewChecklist).add(cell);
			customFieldColumnMap.get(reviewChecklist).add(column);
		}


        // The display is attached last, so the table first renders with every main column already
        // in place.
        listDataProvider.addDataDisplay(tableForRead);

		// Listener registration runs through the context's deferred update rather than at once;
		// onStop removes the same registrations.
		context.scheduleDeferredUpdate(() -> {
			reviewChecklist.getChecklistItems().forEach(item -> {
				item.addChecklistItemListener(checklistItemListener);
			});

			reviewChecklist.getChecklistCustomFields().forEach(customField -> {
				ReviewSummaryAdapter.allHelper(context.getModel()).allChecklistItems().addCustomFieldListener(customField, customFieldListener, false);
			});
		});
	}

	/**
	 * Tears down one checklist's tab and every map entry for it. Example: with tabs A=0, B=1 and
	 * C=2, removing B leaves A=0 and C=1.
	 */
	private void removeTab(IReviewChecklist reviewChecklist) {
		Integer tabIndex = reviewChecklistToTabIndex.get(reviewChecklist);
		ListDataProvider<IChecklistItem> dataProvider = dataProviderMap.get(reviewChecklist);

		dataProvider.removeDataDisplay(view.getTableForRead(tabIndex));
		dataProvider.getList().clear();
		dataProvider.flush();

		view.removeTab(tabIndex);

		dataProviderMap.remove(reviewChecklist);
		customFieldColumnMap.remove(reviewChecklist);
		customFieldCellMap.remove(reviewChecklist).forEach(MultiUserTextCell::disposeAll);
		customFieldActivities.remove(reviewChecklist);
		reviewChecklistToTabIndex.remove(reviewChecklist);
		// Shift the indexes of the tabs that followed the removed one
		reviewChecklistToTabIndex.entrySet().forEach(entry -> {
			Integer index = entry.getValue();
			// Only tabs strictly after the removed one move; tabIndex was read before the entry
			// was removed, so it still holds the removed position.
			if (index > tabIndex) {
				entry.setValue(--index);
			}
		});
	}

	/**
	 * Does nothing when the mode is unchanged, so this method never starts or stops addActivity
	 * twice in a row.
	 */
	public void setEditMode(boolean editMode) {
		if (this.editMode == editMode) {
			return;
		}
		if (!editMode) {
			addActivity.onStop(context);
		} else {
			addActivity.start(eventBus, context);
		}
		this.editMode = editMode;
	}

	/**
	 * Refreshes the read table of every checklist in the model; each must already have a tab.
	 */
	public void updateTablesForRead() {
		context.getModel().getReviewChecklists().forEach(reviewChecklist -> {
			updateTableForRead(reviewChecklist);
		});
	}

	/**
	 * Inserts or removes each custom-field column to match currentPhase. visibleColumns starts at
	 * 3, the date column, and increases before each visible field, so the Nth visible field goes
	 * to index 3+N; e.g. with field X hidden and Y visible, Y is inserted at 4, right after date.
	 * Fields and columns are paired by list index, which the assert checks.
	 */
	public void updateTableForRead(IReviewChecklist reviewChecklist) {
		List<? extends ICustomField> customFields = reviewChecklist.getChecklistCustomFields();
		List<Column> customFieldColumns = customFieldColumnMap.get(reviewChecklist);
		Integer tabIndex = reviewChecklistToTabIndex.get(reviewChecklist);
        CellTable<IChecklistItem> tableForRead = view.getTableForRead(tabIndex);

		assert customFields.size() == customFieldColumns.size();
		int visibleColumns = MAIN_COLUMNS_COUNT - 1;

		for (int i = 0; i < customFieldColumns.size(); ++i) {
			ICustomField customField = customFields.get(i);
			Column<IChecklistItem, Set<String>> column = customFieldColumns.get(i);
			// getColumnIndex gives -1 for a column not in the table, so columns are inserted or
			// removed only when visibility changes, and repeated calls leave the table as it is.
			boolean columnPresent = tableForRead.getColumnIndex(column) != -1;
			if (customField.getVisiblePhases().contains(currentPhase)) {
				visibleColumns++;
				if (!columnPresent) {
					// The description goes into the title attribute as a tooltip; both strings are
					// escaped and only the fixed markup is taken as trusted.
					SafeHtml header = new SafeHtmlBuilder()
							.append(SafeHtmlUtils.fromTrustedString("<span title=\""))
							.appendEscaped(customField.getDescription())
							.append(SafeHtmlUtils.fromTrustedString("\">"))
							.appendEscaped(customField.getTitle())
                            .appendHtmlConstant("</span>")
							.toSafeHtml();
					tableForRead.insertColumn(visibleColumns, column, header);
				}
			} else {
				if (columnPresent) {
					tableForRead.removeColumn(column);
					// The cell shares its column's index in customFieldCellMap, so the matching
					// cell is disposed with the column.
					customFieldCellMap.get(reviewChecklist).get(i).disposeAll();
				}
			}
		}
		view.refreshTabPanelHeight(tabIndex);
	}

	public void updateTablesForEdit() {
		context.getModel().getReviewChecklists().forEach(reviewChecklist -> {
			updateTableForEdit(reviewChecklist);
		});
	}

	/**
	 * Passes the checked count and the total to the view, e.g. 2 checked out of 5 items gives (2,
	 * 5).
	 */
	public void refreshTabStatus(IReviewChecklist reviewChecklist) {
		Integer tabIndex = reviewChecklistToTabIndex.get(reviewChecklist);
		List<IChecklistItem> checklistItems = new ArrayList<>(reviewChecklist.getChecklistItems());
		view.refreshTabStatus(tabIndex,
				(int) checklistItems.stream().filter(IChecklistItem::getStatus).count(),
				checklistItems.size());
	}

	/**
	 * Rebuilds the edit grid: addHeaderToTableForEdit clears it, then each item appends its row,
	 * plus a second row for custom fields when any are visible in currentPhase.
	 */
	public void updateTableForEdit(IReviewChecklist reviewChecklist) {
		Integer tabIndex = reviewChecklistToTabIndex.get(reviewChecklist);
		StyledGrid tableForEdit = view.getTableForEdit(tabIndex);

        List<ICustomField> visibleCustomFields = reviewChecklist.getChecklistCustomFields().stream()
                .filter(customField -> customField.getVisiblePhases().contains(currentPhase)).collect(Collectors.toList());

        addHeaderToTableForEdit(tableForEdit, visibleCustomFields);

		for (IChecklistItem checklistItem : reviewChecklist.getChecklistItems()) {
			addChecklistItemToTableForEdit(reviewChecklist, tableForEdit, visibleCustomFields, checklistItem);
		}
		view.refreshTabPanelHeight(tabIndex);
	}

    /**
     * Grows the grid so rowIndex is a valid row and never shrinks it; e.g. with 0 rows and
     * rowIndex 0 it resizes to 1.
     */
    private void increaseRowsCountIfNeed(StyledGrid tableForEdit, int rowIndex) {
        int rowsCount = tableForEdit.getRowCount();
        int potentialRowsCount = rowIndex + 1;
        if (rowsCount < potentialRowsCount) {
            tableForEdit.resizeRows(potentialRowsCount);
        }
    }

    /**
     * Grows the grid so columnIndex is a valid column and never shrinks it; e.g. 4 columns and
     * columnIndex 5 give 6.
     */
    private void increaseColumnsCountIfNeed(StyledGrid tableForEdit, int columnIndex) {
        int columnsCount = tableForEdit.getColumnCount();
        int potentialColumnsCount = columnIndex + 1;
        if (columnsCount < potentialColumnsCount) {
            tableForEdit.resizeColumns(potentialColumnsCount);
        }
    }

	private void addHeaderToTableForEdit(StyledGrid tableForEdit, List<? extends ICustomField> customFields) {
        tableForEdit.clear(true);
        // Resizing to HEADER_ROW_INDEX rows leaves zero rows with four columns; insertRow then
        // adds the empty header row at index 0.
        tableForEdit.resize(HEADER_ROW_INDEX, MAIN_COLUMNS_COUNT);
        tableForEdit.insertRow(tableForEdit.getRowCount());
        insertHeaderColumn(tableForEdit, STATUS_COLUMN_INDEX, STATUS_COLUMN_HEADER);
        insertHeaderColumn(tableForEdit, TITLE_COLUMN_INDEX, TITLE_COLUMN_HEADER);
        insertHeaderColumn(tableForEdit, USER_COLUMN_INDEX, USER_COLUMN_HEADER);
        insertHeaderColumn(tableForEdit, DATE_COLUMN_INDEX, DATE_COLUMN_HEADER);

		if (customFields.isEmpty()) {
			arrangeColumnsWithoutCustomFields(tableForEdit, HEADER_ROW_INDEX);
		} else {
			arrangeColumnsWithCustomFields(tableForEdit, HEADER_ROW_INDEX, customFields.size());
		}

		// Custom headers follow the main ones from column 4, widening the grid one column at a
		// time.
		insertCustomHeaderColumns(tableForEdit, customFields);
	}

	private void insertCustomHeaderColumns(StyledGrid tableForEdit, List<? extends ICustomField> customFields) {
		int columnIndex = MAIN_COLUMNS_COUNT;
		for (ICustomField customField : customFields) {
            insertHeaderColumn(tableForEdit, columnIndex++, customField.getTitle());
		}
	}

	private void insertHeaderColumn(StyledGrid tableForEdit, int columnIndex, String columnHeader) {
        increaseColumnsCountIfNeed(tableForEdit, columnIndex);
        increaseRowsCountIfNeed(tableForEdit, HEADER_ROW_INDEX);
        Label nameLabel = new Label(columnHeader);
        nameLabel.setStyleName(CELL_TABLE_HEADER_STYLE);
        tableForEdit.setWidget(HEADER_ROW_INDEX, columnIndex, nameLabel);
    }

	/**
	 * Fixed widths that add up to 100% when there are no custom fields.
	 */
	private void arrangeColumnsWithoutCustomFields(StyledGrid tableForEdit, int row) {
		tableForEdit.getCellFormatter().setWidth(row, STATUS_COLUMN_INDEX, "10%");
		tableForEdit.getCellFormatter().setWidth(row, TITLE_COLUMN_INDEX, "60%");
		tableForEdit.getCellFormatter().setWidth(row, USER_COLUMN_INDEX, "15%");
		tableForEdit.getCellFormatter().setWidth(row, DATE_COLUMN_INDEX, "15%");
	}

	private void arrangeColumnsWithCustomFields(StyledGrid tableForEdit, int row, int columnCount) {
		// The main columns share the width that remains after the custom field columns
		float width = 1f / (columnCount + 2);
		// With 2 custom fields, width = 1/4 = 0.25 and checklistColumns = 1 - 0.5 = 0.5, so status
		// gets 5.0%, title 30.0%, user 7.5% and date 7.5%.
		float checklistColumns = 1f - (width * columnCount);

		String statusWidth = Float.toString(checklistColumns * 10) + "%";
		tableForEdit.getCellFormatter().setWidth(row, STATUS_COLUMN_INDEX, statusWidth);
		String titleWidth = Float.toString(checklistColumns * 60) + "%";
		tableForEdit.getCellFormatter().setWidth(row, TITLE_COLUMN_INDEX, titleWidth);
		String userWidth = Float.toString(checklistColumns * 15) + "%";
		tableForEdit.getCellFormatter().setWidth(row, USER_COLUMN_INDEX, userWidth);
		String dateWidth = Float.toString(checklistColumns * 15) + "%";
		tableForEdit.getCellFormatter().setWidth(row, DATE_COLUMN_INDEX, dateWidth);
	}

	/**
	 * Converts the item name to HTML through CustomFieldHelper with the linkifier, the same
	 * conversion TitleTextCell uses in the read table.
	 */
	private HTML getTitleHTML(IChecklistItem checklistItem) {
		String title = CustomFieldHelper.convertToSafeHtml(checklistItem.getName(), linkifier, context);
		HTML titleHTML = new HTML();
		titleHTML.setHTML(title);

		return titleHTML;
	}

	/**
	 * Appends one row for the item, with widths set per row by the same rules as the header. User
	 * and date show DISABLE_VALUE unless the item is checked.
	 */
	private void addChecklistItemToTableForEdit(IReviewChecklist reviewChecklist, StyledGrid tableForEdit, List<? extends ICustomField> customFields, final IChecklistItem checklistItem) {
		int row = tableForEdit.insertRow(tableForEdit.getRowCount());

		if (customFields.isEmpty()) {
			arrangeColumnsWithoutCustomFields(tableForEdit, row);
		} else {
			arrangeColumnsWithCustomFields(tableForEdit, row, customFields.size());
		}

		final HTML statusHTML = new HTML(view.getStatusHTML(checklistItem.getStatus(), null));
		tableForEdit.setWidget(row, STATUS_COLUMN_INDEX, statusHTML);

		HTML titleHTML = getTitleHTML(checklistItem);
		tableForEdit.setWidget(row, TITLE_COLUMN_INDEX, titleHTML);

        String userName = getUserName(checklistItem.getStatus(), checklistItem);
        Label userLabel = new Label(userName);
        tableForEdit.setWidget(row, USER_COLUMN_INDEX, userLabel);

        String dateString = getTimeStamp(checklistItem.getStatus(), checklistItem);
        Label dateLabel = new Label(dateString);
        tableForEdit.setWidget(row, DATE_COLUMN_INDEX, dateLabel);

		// The handler captures this row's item, so each row toggles its own item; as in the read
		// table, only clicks on the image count.
		statusHTML.addClickHandler(new com.google.gwt.event.dom.client.ClickHandler() {
			public void onClick(ClickEvent event) {
				if (isEventFromStatusImg(event.getNativeEvent()) && allowToModifyItem()) {
					toggleChecklistItem(checklistItem);
				}
			}
		});

		// Custom fields take an extra row below the item row, which addCustomFields fills with the
		// inline layout across TOTAL_COLUMNS_COUNT columns.
		if (!customFields.isEmpty()) {
			tableForEdit.insertRow(tableForEdit.getRowCount());
			addCustomFields(reviewChecklist, tableForEdit, checklistItem, customFields, CustomFieldLayout.INLINE, TOTAL_COLUMNS_COUNT);
		}
	}

	/**
	 * Compares the tag name of the element that received the event; browsers report HTML tag names
	 * in upper case, so "IMG" matches an img element.
	 */
	private boolean isEventFromStatusImg(NativeEvent nativeEvent) {
		Element element = Element.as(nativeEvent.getEventTarget());
		return "IMG".equals(element.getTagName());
	}

	/**
	 * Checks permission again because it can be called directly. It only sends the request; the
	 * shown status changes when the refresh after the call updates the model and fires
	 * checklistItemListener.
	 */
	void toggleChecklistItem(IChecklistItem checklistItem) {
		if (!allowToModifyItem()) {
			return;
		}

		boolean newStatus = !checklistItem.getStatus();
        api.setChecklistItemStatus(
				context.getModel().getReviewId(),
				checklistItem.getId(),
				newStatus,
				context.refreshAfter(errorHandler.defaultError()));
	}

	/**
	 * If every item is checked, all are unchecked; otherwise only unchecked items are checked.
	 * E.g. statuses [true, false, true] give newStatus true and one request, for the middle item.
	 * An empty checklist gives newStatus false and sends no request.
	 */
	void toggleChecklist(IReviewChecklist checklist) {
		if (!allowToModifyItem()) {
			return;
		}

		List<? extends IChecklistItem> checklistItems = checklist.getChecklistItems();
		boolean newStatus = !checklistItems.stream().allMatch(IChecklistItem::getStatus);
		checklistItems.stream()
				.filter(checklistItem -> checklistItem.getStatus() != newStatus)
				.forEach(checklistItem -> {
					api.setChecklistItemStatus(
							context.getModel().getReviewId(),
							checklistItem.getId(),
							newStatus,
							context.refreshAfter(errorHandler.defaultError()));
				});
	}

	/**
	 * Uses the api and model passed in rather than the fields, with the review id taken from that
	 * model.
	 */
	public void saveChecklistItemCustomField(IUnversionedClientApiAsync api, IUnversionedReviewSummary model, CustomField bean, int checklistItemId, AsyncCallback<Void> callback) {
		api.reviewChecklistItemSetCustomField(model.getReviewId(), checklistItemId, bean, callback);
	}

	/**
	 * Setting an item back at its own position in the provider's list marks that row changed, so
	 * the read table redraws it. Items not in the list, or whose checklist has no provider, are
	 * ignored.
	 */
	private void updateChecklistItemTableForRead(IChecklistItem item) {
		IReviewChecklist reviewChecklist = getReviewChecklistByItem(item);

		if (dataProviderMap.containsKey(reviewChecklist)) {
			List<IChecklistItem> checklistItems = dataProviderMap.get(reviewChecklist).getList();
			if (checklistItems.contains(item)) {
				checklistItems.set(checklistItems.indexOf(item), item);
			}
		}
	}

	/**
	 * Linear search over all checklists; returns null when none contains the item, and any
	 * matching checklist when several do.
	 */
	private IReviewChecklist getReviewChecklistByItem(IChecklistItem item) {

		return context.getModel().getReviewChecklists().stream()
				.filter(reviewChecklist -> reviewChecklist.getChecklistItems().contains(item))
				.findAny().orElse(null);
	}

	/**
	 * IdentityColumn hands the item itself to the cell, so the cell can read its status and toggle
	 * it.
	 */
	static IdentityColumn<IChecklistItem> createStatusColumn(Cell<IChecklistItem> stateCell) {
		IdentityColumn<IChecklistItem> statusColumn = new IdentityColumn<IChecklistItem>(stateCell);
		statusColumn.setSortable(true);
		return statusColumn;
	}

	/**
	 * Changes are allowed only when the model gives a null or empty reason.
	 */
	public boolean allowToModifyItem() {
		String whyNot = context.getModel().getGeneralInfo().getWhyNotAllowedToModifyChecklist();
		return Strings.isNullOrEmpty(whyNot);
	}

	/**
	 * Returns the display name only for a checked item that has a user; otherwise DISABLE_VALUE.
	 */
	private String getUserName(boolean checklistItemStatus, IChecklistItem checklistItem) {
		if (checklistItemStatus && checklistItem.getUser() != null) {
			return checklistItem.getUser().getDisplayName();
		}
		return DISABLE_VALUE;
	}

	/**
	 * Checked items get their timestamp formatted with the user's date-time format; unchecked
	 * items get DISABLE_VALUE.
	 */
	private String getTimeStamp(boolean checklistItemStatus, IChecklistItem checklistItem) {
		Date checklistItemTimestamp = checklistItem.getTimestamp();

		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		DateTimeFormat dateTimeFormat = userDateTimeFormat.getDateTimeFormat();

        String dateString = DISABLE_VALUE;
        if (checklistItemStatus) {
            dateString = dateTimeFormat.format(checklistItemTimestamp);
        }

		return dateString;
	}

	/**
	 * Shows the same text as the user label in the edit grid, and is sortable.
	 */
	public Column<IChecklistItem, String> createUserColumn() {
		TextCell userCell = new TextCell();
		Column<IChecklistItem, String> userColumn = new Column<IChecklistItem, String>(userCell) {
			@Override
			public String getValue(IChecklistItem checklistItem) {
				return getUserName(checklistItem.getStatus(), checklistItem);
			}
		};
		userColumn.setSortable(true);
		return userColumn;
	}

	/**
	 * The date format is taken from getUserDateTimeFormat once, when the column is built; a null
	 * value renders as DISABLE_VALUE instead of going to DateCell.
	 */
	Column<IChecklistItem, Date> createDateColumn() {
		DateCell dateCell = new DateCell(getUserDateTimeFormat().getDateTimeFormat()) {
			@Override
			public void render(Context context, Date value, SafeHtmlBuilder sb) {
				if (value == null) {
					sb.append(SafeHtmlUtils.fromSafeConstant(DISABLE_VALUE));
				} else {
					super.render(context, value, sb);
				}
			}
		};
		Column<IChecklistItem, Date> dateColumn = new Column<IChecklistItem, Date>(dateCell) {
			@Override
			public Date getValue(IChecklistItem checklistItem) {
				// Unchecked items give null, so their date is not shown.
				Date value = null;
				if (checklistItem.getStatus()) {
					value = checklistItem.getTimestamp();
				}
				return value;
			}
		};
		dateColumn.setSortable(true);
		return dateColumn;
	}

	/**
	 * Walks each provider's list in its current order, so row titles match the displayed rows
	 * after a sort. Counts sum over all checklists, e.g. 2 of 3 checked in one tab and 1 of 4 in
	 * another give progress 3 of 7.
	 */
	private void refreshCountsAndTitles() {
		int selectedItemsCount = 0;
		int totalItemsCount = 0;

		for  (Map.Entry<IReviewChecklist, ListDataProvider<IChecklistItem>> entry : dataProviderMap.entrySet()) {
			List<IChecklistItem> checklistItems = entry.getValue().getList();
			Integer checklistIndex = reviewChecklistToTabIndex.get(entry.getKey());

			for (int i = 0; i < checklistItems.size(); i++) {
				IChecklistItem checklistItem = checklistItems.get(i);
				totalItemsCount++;
				if (checklistItem.getStatus()) {
					selectedItemsCount++;
					view.setRowTitle(checklistIndex, i, "Checked. Click to uncheck");
				} else {
					view.setRowTitle(checklistIndex, i, "Unchecked. Click to check.");
				}
			}
		}
		view.setProgressCounts(selectedItemsCount, totalItemsCount);
	}

	/**
	 * Identifies this activity's custom fields as checklist custom fields in
	 * LocalStateChangedEvent.
	 */
	@Override
	protected LocalStateChangedEvent.Source getSource() {
		return LocalStateChangedEvent.Source.CHECKLIST_CUSTOM_FIELDS;
	}

	/**
	 * Translates checklists into tab indexes for the view; a checklist with no tab maps to null.
	 */
	@Override
	public void refreshInvalidChecklistTabsList(List<IReviewChecklist> reviewChecklists) {
		view.refreshInvalidTabs(
				reviewChecklists.stream()
						.map(reviewChecklistToTabIndex::get)
						.collect(Collectors.toList())
		);
	}

	/**
	 * Asks for confirmation first, and the API call happens only on Confirm. On success the
	 * wrapper reloads the browser page before passing the result on to the wrapped refresh
	 * callback.
	 */
	void removeButtonClicked(final Integer checklistId) {
		AsyncCallbackWrapper<Void> callbackWrapper = new AsyncCallbackWrapper<Void>(context.refreshAfter(errorHandler.defaultError())) {
			@Override
			public void onSuccess(Void result) {
				WebClientUtils.reloadBrowser();
				super.onSuccess(result);
			}
		};

		ConfirmDialog confirmPopup = new ConfirmDialog("Confirm Checklist Change", "Please confirm that you would like to remove the checklist from this review.",
				"Confirm", "Cancel") {
			protected void performOk() {
				super.performOk();
				api.removeReviewChecklist(context.getModel().getReviewId(), checklistId, callbackWrapper);
			}

			protected void performCancel() {
				super.performCancel();
			}
		};
		confirmPopup.center();
	}

	/**
	 * Falls back to a default format created on first use, until setUserDateTimeFormat supplies
	 * one.
	 */
	private UserDateTimeFormat getUserDateTimeFormat() {
		if (userDateTimeFormat == null) {
			userDateTimeFormat = new UserDateTimeFormat();
		}
		return userDateTimeFormat;
	}

	/**
	 * Replaces the format that getTimeStamp uses from then on.
	 */
	@Override
	public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat) {
		this.userDateTimeFormat = userDateTimeFormat;
	}

	/**
	 * Renders a title through CustomFieldHelper's HTML conversion with the linkifier, appending
	 * the returned string to the builder as HTML.
	 */
	private static class TitleTextCell<T> extends AbstractCell<String> {
		private final IHtmlLinkifier linkifier;
		private final IAsyncContext linkifyContext;
		private final ICustomFieldStyle STYLE;

		public TitleTextCell(IHtmlLinkifier linkifier, IAsyncContext linkifyContext, ICustomFieldStyle STYLE) {
			super();
			this.linkifier = linkifier;
			this.linkifyContext = linkifyContext;
			this.STYLE = STYLE;
		}

		@Override
		public void render(Context context, String value, SafeHtmlBuilder sb) {
			String title = CustomFieldHelper.convertToSafeHtml(value, linkifier, linkifyContext);
			sb.appendHtmlConstant(title);
		}
	}
}
