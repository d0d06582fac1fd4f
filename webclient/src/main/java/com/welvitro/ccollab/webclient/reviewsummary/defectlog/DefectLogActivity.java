/*
 * Shows a review's defect log as a sortable, filterable cell table, with totals of open, fixed and
 * external defects. The constructor builds the State, Author and Date columns. start then stores
 * the refresh context and adds the ID, Location, Origin, Text and custom-field columns. It also
 * binds the shared ListDataProvider to the table, wires the three state toggles and defers model
 * listener registration through the context. Model events come back through refreshData, which
 * either redraws one row found via the defect-to-row index or rebuilds the filtered list, and
 * through refreshCounts; onStop detaches listeners, empties the provider, removes columns and
 * frees cell state.
 */
package com.welvitro.ccollab.webclient.reviewsummary.defectlog;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.place.shared.Place;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.CustomFieldAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.DefectAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.cell.DefaultColumnSortHandler;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.cell.WindowBridgeHyperlinkCell;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.linkify.MultiUserTextCell;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class DefectLogActivity extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>> implements IUserDateTimeFormat {

	/**
	 * Maps an entry to its defect's current state; refreshCounts uses it to tally, and refreshData
	 * composes it with the toggle predicate to filter.
	 */
	private static final Function<IDefectLogEntry, DefectState> DEFECT_LOG_TO_STATE = new Function<IDefectLogEntry, DefectState>() {
		@Override
		public DefectState apply(@Nonnull IDefectLogEntry defectLog) {
			return defectLog.getDefect().getState();
		}
	};

	/**
	 * Insert positions for the columns the constructor builds; start later inserts ID at 1, which
	 * at that point moves Author to 2 and Date to 3.
	 */
	private static final int STATE_COLUMN_INDEX = 0;
	private static final String STATE_COLUMN_HEADER = "State";
	private static final int AUTHOR_COLUMN_INDEX = 1;
	private static final String AUTHOR_COLUMN_HEADER = "Author";
	private static final int DATE_COLUMN_INDEX = 2;
	private static final String DATE_COLUMN_HEADER = "Date";
	/**
	 * CSS class for the columns whose content may run over several lines: Location, Origin and
	 * Text.
	 */
	private final String DEFECT_SECTION_MULTILINE_TEXT_CLASS = "defectSectionMultiLineText";

	private final IDefectLogView view;
	private final IHtmlLinkifier linkifier;
	private final AppPlaceHistoryMapper placeHistoryMapper;
	/**
	 * Holds only the entries that pass the state toggles, in display order; the table, the cells
	 * and the sort handler all work on this one list.
	 */
	private final ListDataProvider<IDefectLogEntry> dataProvider = new ListDataProvider<IDefectLogEntry>();
	/**
	 * Added entries join the table and the totals. The table and the totals are refreshed first
	 * so deleted entries leave the list and the counts, then each cell frees whatever it keeps for
	 * those entries.
	 */
	private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter() {
		@Override
		public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
			refreshData();
			refreshCounts();
		}

		@Override
		public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
			refreshData();
			refreshCounts();

			for (IDefectLogEntry defectLogEntry : deletedDefectLog) {
				idCell.dispose(defectLogEntry);
				textCell.dispose(defectLogEntry);

				for (MultiUserTextCell<IDefectLogEntry> customFieldCell : customFieldCells.values()) {
					customFieldCell.dispose(defectLogEntry);
				}
			}
		}
	};

	/**
	 * A locator or file version change alters what the Location column shows, so only that entry's
	 * row is redrawn.
	 */
	private final IDefectLogEntryListener defectLogEntryListener = new IDefectLogEntryListener() {
		@Override
		public void locatorChanged(IDefectLogEntry defectLogEntry, ILocator locator) {
			refreshData(defectLogEntry);
		}

		@Override
		public void fileVersionIdChanged(IDefectLogEntry defectLogEntry, Integer fileVersionId) {
			refreshData(defectLogEntry);
		}
	};

	/**
	 * Text feeds the Text column, and the external name feeds the ID column for external defects,
	 * so each change redraws the defect's row.
	 */
	private final IDefectListener defectListener = new DefectAdapter() {
		@Override
		public void textChanged(IDefect defect, String text) {
			refreshData(defect);
		}

		@Override
		public void externalNameChanged(IDefect defect, String externalName) {
			refreshData(defect);
		}
		
		@Override
		public void stateChanged(IDefect defect, DefectState newState) {
			refreshData(defect);
			refreshCounts();		// count of open/fixed etc depends on the active state
		}
	};

	/**
	 * Registered in start only on the entries' defects, which is why the target can be cast to
	 * IDefect; any custom field change redraws that defect's row.
	 */
	private final ICustomFieldListener customFieldListener = new CustomFieldAdapter() {
		@Override
		public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue) {
			refreshData((IDefect) target);
		}
	};

	/**
	 * Sorting reorders the provider's list in place, which leaves every stored row position stale,
	 * so the index is rebuilt after the default sort.
	 */
	private final DefaultColumnSortHandler<IDefectLogEntry> sortHandler = new DefaultColumnSortHandler<IDefectLogEntry>(this.dataProvider) {
		@Override
		public void onColumnSort(ColumnSortEvent event) {
			super.onColumnSort(event);
			refreshDataIndex();
		}
	};

	/**
	 * Maps each shown defect to its row position in the provider's list, so single-defect events
	 * can redraw one row instead of refiltering; if two entries share a defect, the later row's
	 * position is kept.
	 */
	private final Map<IDefect, Integer> dataIndex = Maps.newHashMap();
	private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
	/**
	 * Keyed by template field in insertion order; the cells are kept so deleted entries and onStop
	 * can free what they hold per entry, and the columns so onStop can remove them.
	 */
	private final Map<ICustomField, MultiUserTextCell<IDefectLogEntry>> customFieldCells = Maps.newLinkedHashMap();
	private final Map<ICustomField, Column<IDefectLogEntry, Set<String>>> customFieldColumns = Maps.newLinkedHashMap();

	/**
	 * Null until setUserDateTimeFormat supplies one or the date column first asks for it.
	 */
	private UserDateTimeFormat userDateTimeFormat;
	/**
	 * Set in start, and every model read goes through it, so the refresh methods must not run
	 * before start.
	 */
	private IModelRefreshContext<? extends IUnversionedReviewSummary> context;

	private Column<IDefectLogEntry, Set<String>> idColumn;
	private MultiUserTextCell<IDefectLogEntry> idCell;	
	
	private Column<IDefectLogEntry, Set<String>> textColumn;
	private MultiUserTextCell<IDefectLogEntry> textCell;
	private IdentityColumn<IDefectLogEntry> locationColumn;
	private IdentityColumn<IDefectLogEntry> originColumn;

	private Column<IDefectLogEntry, Date> dateColumn;

	private Column<IDefectLogEntry, DefectState> stateColumn;
	private Column<IDefectLogEntry, String> authorColumn;

	/**
	 * Hands itself and the API to DateUtils as the receiver of the user's date format, labels the
	 * view with the system's singular and plural defect terms, and builds the three columns that
	 * need no context.
	 */
	@Inject
	private DefectLogActivity(final IDefectLogView view, IHtmlLinkifier linkifier,
							  IUnversionedClientSystemGlobals clientSystemGlobals,
							  IUnversionedClientApiAsync api, IErrorHandler errorHandler, final AppPlaceHistoryMapper placeHistoryMapper) {
		this.view = view;
		this.linkifier = linkifier;
		this.placeHistoryMapper = placeHistoryMapper;

		DateUtils.setUserDateTimeFormatFromApi(this, api, errorHandler);

		view.setTitle(clientSystemGlobals.getDefectLabelSingularCapitalized() + " Log");
		view.setEmptyText("There are no " + clientSystemGlobals.getDefectsLabelPlural());

		configureTable();
	}

	private IsCellTable<IDefectLogEntry> getTable() {
		return view.getTable();
	}

	/**
	 * Tallies the whole log, ignoring the toggles. The size check is needed because
	 * EnumMultiset.create with an iterable infers the enum type from its elements and rejects an
	 * empty one; an empty log leaves all three counts at zero.
	 */
	private void refreshCounts() {
		int numOpen = 0, numFixed = 0, numExternal = 0;

		List<? extends IDefectLogEntry> entries = context.getModel().getDefectLog();
		if (entries.size() > 0) {
			Multiset<DefectState> states = EnumMultiset.create(Iterables.transform(entries, DEFECT_LOG_TO_STATE));
			numOpen = states.count(DefectState.OPEN);
			numFixed = states.count(DefectState.FIXED);
			numExternal = states.count(DefectState.EXTERNAL); 
		}

		view.setCounts(numOpen, numFixed, numExternal);
	}

	/**
	 * Rows are indexed by defect, so this delegates to the defect overload.
	 */
	private void refreshData(IDefectLogEntry defectLogEntry) {
		refreshData(defectLogEntry.getDefect());
	}

	/**
	 * A shown defect gets only its row redrawn; a defect with no row may be new or filtered out,
	 * so the whole filtered list is rebuilt instead.
	 */
	private void refreshData(IDefect defect) {
		Integer index = dataIndex.get(defect);
		if (index == null) {
			this.refreshData();
		} else {
			// re-setting the same element makes the table redraw its row
			dataProvider.getList().set(index, dataProvider.getList().get(index));
		}
	}

	/**
	 * Rebuilds the shown list from the full log and the three toggles. The predicate starts as
	 * alwaysFalse and each checked toggle ORs in one state, so with nothing checked the table is
	 * empty, and with Open and Fixed checked the external defects drop out.
	 */
	private void refreshData() {
		List<? extends IDefectLogEntry> entries = this.context.getModel().getDefectLog();

		Predicate<DefectState> filter = Predicates.alwaysFalse();

		if (view.getOpenFilter().getValue()) {
			filter = Predicates.or(filter, Predicates.equalTo(DefectState.OPEN));
		}

		if (view.getFixedFilter().getValue()) {
			filter = Predicates.or(filter, Predicates.equalTo(DefectState.FIXED));
		}

		if (view.getExternalFilter().getValue()) {
			filter =  Predicates.or(filter, Predicates.equalTo(DefectState.EXTERNAL));
		}

		// A fresh list is copied for the provider; setList pushes it to the table, and the index
		// is then rebuilt to match its order.
		List<IDefectLogEntry> filteredEntries = Lists.newArrayList(
				Iterables.filter(entries, Predicates.compose(filter, DEFECT_LOG_TO_STATE)));

		dataProvider.setList(filteredEntries);

		refreshDataIndex();
	}

	private void refreshDataIndex() {
		dataIndex.clear();
		List<IDefectLogEntry> list = dataProvider.getList();

		for (int i = 0; i < list.size(); ++i) {
			dataIndex.put(list.get(i).getDefect(), i);
		}
	}

	/**
	 * The value is one string: the numeric id, or for an external defect the id followed by the
	 * external name in parentheses, so 42 becomes "42 (name)". Its comparator cuts that suffix off
	 * so sorting stays numeric.
	 */
	private void addIdColumn() {
		idCell = new MultiUserTextCell<IDefectLogEntry>(view.getTable(), dataProvider, linkifier,  context);
		
		this.idColumn = new Column<IDefectLogEntry, Set<String>>(idCell) {

			@Override
			public Set<String> getValue(IDefectLogEntry defectLogEntry) {
				IDefect defect = defectLogEntry.getDefect();
				String value = Integer.toString(defect.getId());
				if (defect.getState() == DefectState.EXTERNAL) {
					value = value + " (" + defect.getExternalName() + ")";
				}
				return Collections.singleton(value);
			}
		};
		this.idColumn.setSortable(true);

		// Goes at 1, between State and the Author column the constructor built.
		this.getTable().insertColumn(1, idColumn, "ID");

		this.sortHandler.setCustomComparator(idColumn, new DefectLogIdEntryComparator());
	}

	private void addLocationColumn() {
		// Location links to where the defect now sits, at its current file version.
		WindowBridgeHyperlinkCell<IDefectLogEntry> cell = new LocatorHyperLinkCell(placeHistoryMapper) {
            @Override
            protected ILocator getLocator(IDefectLogEntry defect) {
                return defect.getLocator();
            }

            @Override
            protected Integer getVersionId(IDefectLogEntry defect) {
                return defect.getFileVersionId();
            }
        };

		locationColumn = new IdentityColumn<IDefectLogEntry>(cell);
		locationColumn.setSortable(true);
		locationColumn.setCellStyleNames(DEFECT_SECTION_MULTILINE_TEXT_CLASS);
		this.getTable().insertColumn(4, locationColumn, "Location");

		// Works on whole entries, since this is an identity column, ordering by file path and then
		// by current locator.
		sortHandler.setCustomComparator(locationColumn, new DefectLogEntryComparator());
	}

	private void addOriginColumn() {
		// Origin links to where the defect was first raised, at the origin file version.
		WindowBridgeHyperlinkCell<IDefectLogEntry> cell = new LocatorHyperLinkCell(placeHistoryMapper) {
            @Override
            protected ILocator getLocator(IDefectLogEntry defect) {
                return defect.getOrigin();
            }

            @Override
            protected Integer getVersionId(IDefectLogEntry defect) {
                return defect.getOriginFileVersionId();
            }
        };
		originColumn = new IdentityColumn<IDefectLogEntry>(cell);
		originColumn.setSortable(true);
		originColumn.setCellStyleNames(DEFECT_SECTION_MULTILINE_TEXT_CLASS);
		this.getTable().insertColumn(5, originColumn, "Origin");

		// Origin reuses the entry comparator, which orders by file path and the current locator.
		sortHandler.setCustomComparator(originColumn, new DefectLogEntryComparator());
	}

	/**
	 * Shows the defect text as a single value; sorting by the set's toString puts the same
	 * brackets around every text, so the order follows the text itself.
	 */
	private void addTextColumn() {
		textCell = new MultiUserTextCell<IDefectLogEntry>(view.getTable(), dataProvider, linkifier, context, 120);
		textCell.setIsFormattedTextField(true);
		this.textColumn = new Column<IDefectLogEntry, Set<String>>(textCell) {

			@Override
			public Set<String> getValue(IDefectLogEntry defectLogEntry) {
				return Collections.singleton(defectLogEntry.getDefect().getText());
			}
		};
		this.textColumn.setCellStyleNames(DEFECT_SECTION_MULTILINE_TEXT_CLASS);
		this.textColumn.setSortable(true);

		this.getTable().insertColumn(6, textColumn, "Text");

		sortHandler.setCustomComparator(textColumn, Ordering.usingToString());

	}

	/**
	 * Adds one column per defect custom field in the review template, from index 7 on in template
	 * order, after State, ID, Author, Date, Location, Origin and Text. Each field gets its own
	 * cell because each cell keeps per-entry state that is freed separately.
	 */
	private void addDefectCustomFieldColumns() {
		List<? extends ICustomField> customFields = context.getModel().getGeneralInfo().getTemplate().getDefectCustomFields();

		for (int i = 0; i < customFields.size(); ++i) {
			final ICustomField customField = customFields.get(i);

			MultiUserTextCell<IDefectLogEntry> cell = new MultiUserTextCell<IDefectLogEntry>(view.getTable(), dataProvider, linkifier, context);
			Column<IDefectLogEntry, Set<String>> column = new Column<IDefectLogEntry, Set<String>>(cell) {

				@Override
				public Set<String> getValue(IDefectLogEntry defectLogEntry) {
					return defectLogEntry.getDefect().getCustomFieldValue(customField);
				}
			};

			column.setSortable(true);
			// The header shows the title, with the description as a hover tooltip; both are
			// escaped, and only the fixed markup around them is taken as trusted.
			SafeHtml header = new SafeHtmlBuilder()
					.append(SafeHtmlUtils.fromTrustedString("<span title=\""))
					.appendEscaped(customField.getDescription())
					.append(SafeHtmlUtils.fromTrustedString("\">"))
					.appendEscaped(customField.getTitle())
					.appendHtmlConstant("</span>")
					.toSafeHtml();

			getTable().insertColumn(7 + i, column, header);

			sortHandler.setCustomComparator(column, Ordering.usingToString());
			customFieldCells.put(customField, cell);
			customFieldColumns.put(customField, column);
		}
	}

	/**
	 * Order matters: the context is stored first because the cells the add methods build take it,
	 * and the table is bound to the provider before any data arrives. Listeners are registered in
	 * a deferred update, while counts and rows are filled at once from the current model.
	 */
	@Override
	public void start(EventBus eventBus, final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		this.context = context;

		addIdColumn();
		addLocationColumn();
		addOriginColumn();
		addTextColumn();
		addDefectCustomFieldColumns();

		// Sort and filter handlers are collected so onStop can remove them all in one call.
		handlerRegistration.add(this.getTable().addColumnSortHandler(sortHandler));

		this.dataProvider.addDataDisplay(this.getTable());

		this.view.setPresenter(this);
		handlerRegistration.add(hookFilter(view.getExternalFilter()));
		handlerRegistration.add(hookFilter(view.getFixedFilter()));
		handlerRegistration.add(hookFilter(view.getOpenFilter()));

		// Covers the summary, every log entry, each entry's defect and each template custom field
		// on those defects; onStop removes this same set.
		context.scheduleDeferredUpdate(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				IUnversionedReviewSummary model = context.getModel();
				model.addReviewSummaryListener(reviewSummaryListener);
				ReviewSummaryAdapter.allHelper(model).allDefectLogEntries().addDefectLogEntryListener(defectLogEntryListener, false);
				ReviewSummaryAdapter.allHelper(model).allDefectLogEntries().defect().addDefectListener(defectListener, false);
				for (ICustomField customField : model.getGeneralInfo().getTemplate().getDefectCustomFields()) {
					ReviewSummaryAdapter.allHelper(model).allDefectLogEntries().defect().addCustomFieldListener(customField, customFieldListener, false);
				}
			}
		});

		refreshCounts();
		this.refreshData();
	}

	/**
	 * A toggle change only refilters; the counts cover the whole log, so they stay as they are.
	 */
	private HandlerRegistration hookFilter(HasValue<Boolean> filter) {
		return filter.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				refreshData();
			}
		});
	}

	/**
	 * Listeners are removed first, so no model event refreshes a table that is being taken apart.
	 */
	@Override
	public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		IUnversionedReviewSummary model = context.getModel();
		model.removeReviewSummaryListener(reviewSummaryListener);
		ReviewSummaryAdapter.allHelper(model).allDefectLogEntries().removeDefectLogEntryListener(defectLogEntryListener);
		ReviewSummaryAdapter.allHelper(model).allDefectLogEntries().defect().removeDefectListener(defectListener);
		for (ICustomField customField : model.getGeneralInfo().getTemplate().getDefectCustomFields()) {
			ReviewSummaryAdapter.allHelper(model).allDefectLogEntries().defect().removeCustomFieldListener(customField, customFieldListener);
		}

		IsCellTable<IDefectLogEntry> table = getTable();
		// Clearing and flushing pushes an empty list to the table before it is detached, so no
		// stale rows stay shown.
		dataProvider.getList().clear();
		dataProvider.flush();
		dataProvider.removeDataDisplay(table);
		dataIndex.clear();

		table.removeColumn(idColumn);
		idColumn = null;
		// disposeAll frees whatever the cell held for any entry; the fields are nulled, and start
		// builds new cells.
		idCell.disposeAll();
		idCell = null;

		table.removeColumn(textColumn);
		textColumn = null;
		textCell.disposeAll();
		textCell = null;
		
		table.removeColumn(locationColumn);
		locationColumn = null;

		// Each remove helper accepts a null field and leaves it null.
		removeStateColumn();
		removeAuthorColumn();
		removeDateColumn();

		table.removeColumn(originColumn);
		originColumn = null;

		for (Column<IDefectLogEntry, ?> customFieldColumn : customFieldColumns.values()) {
			table.removeColumn(customFieldColumn);
		}
		customFieldColumns.clear();

		for (MultiUserTextCell<IDefectLogEntry> customFieldCell : customFieldCells.values()) {
			customFieldCell.disposeAll();
		}

		customFieldCells.clear();

		handlerRegistration.removeHandler();
		view.setPresenter(null);
	}

	/**
	 * Each refresh helper first removes an existing column, so calling this again replaces the
	 * three columns rather than adding them twice.
	 */
	private void configureTable() {
		refreshStateColumn();
		refreshAuthorColumn();
		refreshDateColumn();
	}

	private void refreshStateColumn() {
		removeStateColumn();
		addStateColumn();
	}

	private void removeStateColumn() {
		if (stateColumn != null) {
			IsCellTable<IDefectLogEntry> table = getTable();
			table.removeColumn(stateColumn);
		}
		stateColumn = null;
	}

	/**
	 * State is drawn by the view's own cell and styled with the view's image class.
	 */
	private void addStateColumn() {
		Cell<DefectState> viewStateCell = view.getStateCell();
		stateColumn = new Column<IDefectLogEntry, DefectState>(viewStateCell) {
			@Override
			public DefectState getValue(IDefectLogEntry defectLogEntry) {
				return defectLogEntry.getDefect().getState();
			}
		};

		IDefectLogView.IStyle viewStyle = view.getStyle();
		stateColumn.setCellStyleNames(viewStyle.image());
		stateColumn.setSortable(true);
		IsCellTable<IDefectLogEntry> table = getTable();
		table.insertColumn(STATE_COLUMN_INDEX, stateColumn, STATE_COLUMN_HEADER);
	}

	private void refreshAuthorColumn() {
		removeAuthorColumn();
		addAuthorColumn();
	}

	private void removeAuthorColumn() {
		if (authorColumn != null) {
			IsCellTable<IDefectLogEntry> table = getTable();
			table.removeColumn(authorColumn);
		}
		authorColumn = null;
	}

	/**
	 * Shows the creator's display name; no custom comparator is registered for this column.
	 */
	@SuppressWarnings("unchecked")
	private void addAuthorColumn() {
		TextCell textCell = new TextCell();
		authorColumn = new Column<IDefectLogEntry, String>((Cell) textCell) {
			@Override
			public String getValue(IDefectLogEntry defectLogEntry) {
				return defectLogEntry.getDefect().getCreator().getDisplayName();
			}
		};
		authorColumn.setSortable(true);
		IsCellTable<IDefectLogEntry> table = getTable();
		table.insertColumn(AUTHOR_COLUMN_INDEX, authorColumn, AUTHOR_COLUMN_HEADER);
	}

	private void refreshDateColumn() {
		removeDateColumn();
		addDateColumn();
	}

	private void removeDateColumn() {
		if (dateColumn != null) {
			IsCellTable<IDefectLogEntry> table = getTable();
			table.removeColumn(dateColumn);
		}
		dateColumn = null;
	}

	/**
	 * DateCell takes its format when it is built, so a new format needs a new cell and column;
	 * this is why the format setter rebuilds this column.
	 */
	@SuppressWarnings("unchecked")
	private void addDateColumn() {
		UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
		DateTimeFormat dateTimeFormat = userDateTimeFormat.getDateTimeFormat();
		DateCell dateCell = new DateCell(dateTimeFormat);
		dateColumn = new Column<IDefectLogEntry, Date>((Cell) dateCell) {
			@Override
			public Date getValue(IDefectLogEntry defectLogEntry) {
				return defectLogEntry.getDefect().getCreationDate();
			}
		};
		dateColumn.setSortable(true);
		IsCellTable<IDefectLogEntry> table = getTable();
		table.insertColumn(DATE_COLUMN_INDEX, dateColumn, DATE_COLUMN_HEADER);
	}

	/**
	 * Until a format is set, a default-constructed one is created and kept, so the constructor can
	 * build the date column before any format has been set.
	 */
	private UserDateTimeFormat getUserDateTimeFormat() {
		if (userDateTimeFormat == null) {
			userDateTimeFormat = new UserDateTimeFormat();
		}

		return userDateTimeFormat;
	}

	/**
	 * Keeps the new format and rebuilds the date column, inserting it again at DATE_COLUMN_INDEX
	 * with a cell that uses it.
	 */
	@Override
	public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat) {
		this.userDateTimeFormat = userDateTimeFormat;

		updateDateTimeFormats();
	}	

	private void updateDateTimeFormats() {
		refreshDateColumn();

	}

	// Used for all location-like columns (Location, Origin)
	private abstract static class LocatorHyperLinkCell extends WindowBridgeHyperlinkCell<IDefectLogEntry>  {

		public LocatorHyperLinkCell(AppPlaceHistoryMapper placeHistoryMapper) {
			super(placeHistoryMapper);
		}

        /** @return ILocator to link to. */
        protected abstract ILocator getLocator(IDefectLogEntry defect);

        /** @return version ID to be used in the link URL; when null, the overall location is shown without a link. */
        protected abstract Integer getVersionId(IDefectLogEntry defect);

		/**
		 * The link opens the review's file view at the version and locator the subclass picks.
		 */
		@Override
		protected Place getPlace(Cell.Context context, IDefectLogEntry defect) {
			assert defect.getFileVersionId() != null : "Should only get called for file defects";
			return new ReviewFilePlace(defect.getReviewSummary().getReviewId(), getVersionId(defect), getLocator(defect), false);
		}

		/**
		 * Shows the file name, meaning the part of the path after its last slash, then the
		 * locator: "src/app/Main.java" with locator L gives "Main.java, L". A path with no slash
		 * is used whole, and a null path leaves only the locator.
		 */
		@Override
		protected String getLinkText(Cell.Context context, IDefectLogEntry defect) {

			String path = defect.getFilePath();
			int i = (path != null) ? path.lastIndexOf('/') : -1;
			if (i >= 0) {
				path = path.substring(i + 1) ;
			}

			String location = getLocator(defect).toString();
			return (path != null ? (path + ", ") : "") + location;
		}

		/**
		 * With no version id there is nothing to link to, so the overall locator's text is
		 * written, escaped, in place of a hyperlink.
		 */
		@Override
		public void render(Cell.Context context, IDefectLogEntry defect, SafeHtmlBuilder sb) {
            if (getVersionId(defect) == null) {
                sb.appendEscaped(OverallLocator.INSTANCE.toString());
            } else {   
                super.render(context, defect, sb);
            }
		}

		/**
		 * Events are passed on only for linked rows, matching render, so clicks on the plain
		 * overall text do nothing.
		 */
		@Override
		public void onBrowserEvent(Cell.Context context, Element parent, IDefectLogEntry defect, NativeEvent event, ValueUpdater<IDefectLogEntry> valueUpdater) {
            if (getVersionId(defect) != null) {
                super.onBrowserEvent(context, parent, defect, event, valueUpdater);
            }
		}
	}

	/**
	 * Compares whole entries, because Location and Origin are identity columns whose value is the
	 * entry itself.
	 */
	private static class DefectLogEntryComparator implements Comparator<IDefectLogEntry>, Serializable {
		@Override
		public int compare(IDefectLogEntry o1, IDefectLogEntry o2) {
			// Ordered by path, then by locator; an overall defect has no path and comes first
			return ComparisonChain.start()
					.compare(o1.getFilePath(), o2.getFilePath(), Ordering.natural().nullsFirst())
					.compare(o1.getLocator(), o2.getLocator())
					.result();
		}
	}

	/**
	 * Compares the ID column's value sets by the number each one starts with.
	 */
	private static class DefectLogIdEntryComparator implements Comparator<Set<String>>, Serializable {
		@Override
		public int compare(Set<String> o1, Set<String> o2) {
			int id1 = getId(o1);
			int id2 = getId(o2);

			return id1 - id2;
		}

		/**
		 * Takes the set's last element, which for the ID column's singleton is its only value,
		 * then parses what comes before any parenthesis: "42 (name)" is cut to "42 " and trimmed
		 * to 42, while "7" has no parenthesis and is parsed whole.
		 */
		private int getId(Set<String> values) {
			String rawValue = "";
			for (String s : values ) {
				rawValue = s;
			}
			// need to cut externalName (in parenthesis) from the comparison
			int parenthesisIndex = rawValue.indexOf("(");
			if (parenthesisIndex == -1) {
				parenthesisIndex = rawValue.length();
			}
			return Integer.parseInt(rawValue.substring(0, parenthesisIndex).trim());
		}
	}

}
