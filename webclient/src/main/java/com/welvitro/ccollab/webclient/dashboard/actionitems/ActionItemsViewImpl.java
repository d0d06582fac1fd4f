/*
 * Renders the dashboard's action-item list as a GWT cell table, together with filter boxes and
 * counts that the presenter reads and updates; the user can switch the table's columns on and off.
 * The presenter should call setPresenter, setUserDateTimeFormat and setDeadlineEnabled before
 * setTableColumns or setTableColumnSettings, because the column factories read the date format and
 * the deadline flag, and the review links and the Dismiss action call back into the presenter.
 * setTableColumns builds the visible columns. setTableColumnSettings builds one checkbox per
 * configurable or custom-field column, and toggling a checkbox adds or removes a table column
 * through columnMap and reports the change to the presenter.
 */
package com.welvitro.ccollab.webclient.dashboard.actionitems;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ActionCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CompositeCell;
import com.google.gwt.cell.client.DateCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.place.shared.Place;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.unversioned.ActionItemColumn;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.cell.CellTableWrapper;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.cell.LinkActionCell;
import com.welvitro.ccollab.webclient.common.section.FilterCheckBox;
import com.welvitro.ccollab.webclient.common.section.FilterTextBox;
import com.welvitro.ccollab.webclient.common.section.IFilterCheckBox;
import com.welvitro.ccollab.webclient.common.section.ISectionHeader;
import com.welvitro.ccollab.webclient.common.section.Section;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;
import com.welvitro.ccollab.webclient.utils.string.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ActionItemsViewImpl extends Composite implements IActionItemsView {
    /**
     * Icon bundle for the review column's direction and status images, created once and shared by
     * all instances.
     */
    private static final IActionItemsImages IMAGES = GWT.create(IActionItemsImages.class);

    private static ActionItemsViewImplUiBinder uiBinder = GWT.create(ActionItemsViewImplUiBinder.class);

    @UiField
    Style style;

    @UiField
    Section section;

    /**
     * Marked as provided rather than built by UiBinder, so the constructor must assign it before
     * createAndBindUi runs.
     */
    @UiField(provided = true)
    CellTable<IUnversionedActionItem> table;

    @UiField
    FilterTextBox filterTextBox;

    @UiField
    FilterCheckBox activeFilter;

    @UiField
    FilterCheckBox waitingFilter;

    @UiField
    FilterCheckBox closedFilter;

    @UiField
    HTMLPanel columnSettings;

    /**
     * Sends token lookups on to the presenter's history mapper; until setPresenter runs, it
     * reports itself inactive and the review text cells render empty.
     */
    ActionItemsHistoryMapper placeHistoryMapper = new ActionItemsHistoryMapper();
    /**
     * Shown by the table when it has no rows; its text comes from setEmptyTableText.
     */
    private InlineLabel emptyTableLabel = new InlineLabel();

    private ActionItemsPresenter presenter;
    private UserDateTimeFormat userDateTimeFormat;
    private boolean isDeadlineEnabled;
    /**
     * Maps each shown column's key (the built-in title, or the custom field name with its cf_
     * prefix) to its Column, so that a checkbox can later remove exactly that column.
     */
    private Map<String, Column> columnMap = new HashMap<>();

    @Override
    public Map<String, Column> getColumnMap() {
        return columnMap;
    }

    /**
     * Backs the Dismiss link in the review column and hands the clicked row to the presenter.
     */
    private final ActionCell.Delegate<IUnversionedActionItem> dismissActionDelegate = new ActionCell.Delegate<IUnversionedActionItem>() {

        @Override
        public void execute(IUnversionedActionItem actionItem) {
            presenter.dismissCommitTodo(actionItem);
        }
    };

    interface ActionItemsViewImplUiBinder extends UiBinder<Widget, ActionItemsViewImpl> {
    }

    private void setElementIds() {
        section.getElement().setId("action-items-section-id");
        table.getElement().setId("action-items-table-id");
    }

    public ActionItemsViewImpl() {
        // A page size of Integer.MAX_VALUE keeps every row on one page, and the table must exist
        // before createAndBindUi because its UiField is provided.
        table = new CellTable<IUnversionedActionItem>(Integer.MAX_VALUE);
        initWidget(uiBinder.createAndBindUi(this));

        setElementIds();

        // No selection model, no keyboard selection and no row hover checks: rows are read-only
        // apart from the links inside them.
        table.setSelectionModel(null);
        table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
        table.setSkipRowHoverCheck(true);
        table.setEmptyTableWidget(emptyTableLabel);
    }

    @Override
    public void setDeadlineEnabled(boolean isDeadlineEnabled) {
        this.isDeadlineEnabled = isDeadlineEnabled;
    }

    @Override
    public void setTableColumnSettings(List<String> userDashboardColumns, List<String> customFieldColumns) {
        // Clears the checkboxes from any earlier call, so repeated calls rebuild the list instead
        // of appending to it.
        if (columnSettings.getElement().hasChildNodes()) {
            columnSettings.getElement().removeAllChildren();
        }

        Element ulElement = DOM.createElement("ul");
        ulElement.setAttribute("class", "dropdownList dropdownColumnSettings");

        DOM.appendChild(columnSettings.getElement(), ulElement);

        // Built-in configurable columns come first, then custom-field columns, and each one gets
        // its own list item with a checkbox.
        Stream.of(ActionItemColumn.getConfigurableColumns(), customFieldColumns)
                .flatMap(Collection::stream)
                .forEach(column -> {

                    // The deadline checkbox is offered only when deadlines are enabled, so
                    // setDeadlineEnabled must run before this method.
                    if (ActionItemColumn.DEADLINE.getTitle().equals(column) && !isDeadlineEnabled) {
                        return;
                    }

                    // Custom fields carry a cf_ prefix, which is stripped for the label:
                    // cf_Priority shows as Priority, while the element id and the value sent to
                    // the presenter keep the prefix.
                    String columnTitle = column.startsWith("cf_") ? column.substring("cf_".length()) : column;
                    CheckBox checkBox = new CheckBox(columnTitle);

                    // A null list means the user has saved no column choice, so the default set
                    // decides which boxes start checked.
                    checkBox.setValue(userDashboardColumns == null
                            ? ActionItemColumn.getDefaultColumns().contains(column)
                            : userDashboardColumns.contains(column));

                    // The element id holds the full column key, which the change handler reads
                    // back to add or remove the matching column.
                    checkBox.getElement().setId(column);

                    Element liElement = DOM.createElement("li");
                    ulElement.appendChild(liElement);
                    columnSettings.add(checkBox, liElement);

                    // Updates the table at once and lets the presenter record the user's column
                    // choice.
                    checkBox.addValueChangeHandler(event -> {
                        if (Boolean.TRUE.equals(event.getValue())) {
                            addColumn(checkBox.getElement().getId());
                            presenter.addUserDashboardColumn(column);
                        } else {
                            removeColumn(checkBox.getElement().getId());
                            presenter.removeUserDashboardColumn(column);
                        }
                    });
                });
    }

    /**
     * Looks up the same key that addColumn stored, so only columns added through addColumn are
     * found here.
     */
    private void removeColumn(String columnTitle) {
        table.removeColumn(columnMap.remove(columnTitle));
    }

    private void addColumn(String columnTitle) {
        // For custom fields the header drops the prefix, but the map key and the custom-field
        // lookup keep it.
        if (columnTitle.startsWith("cf_")) {
            Column<IUnversionedActionItem, String> column = createCustomFieldColumn(columnTitle);
            table.addColumn(column, columnTitle.substring("cf_".length()));
            columnMap.put(columnTitle, column);
        } else {
            Column column = null;
            // A title that matches no ActionItemColumn resolves to null and adds nothing; DEADLINE
            // also adds nothing while deadlines are disabled.
            ActionItemColumn actionItemColumn = ActionItemColumn.getColumnByTitle(columnTitle);
            if (actionItemColumn != null) {
                switch (actionItemColumn) {
                    case REVIEW:
                        column = createReviewColumn();
                        break;

                    case PROGRESS:
                        column = createProgressColumn();
                        break;

                    case AUTHOR:
                        column = createAuthorColumn();
                        break;

                    case ROLE:
                        column = createRoleColumn();
                        break;

                    case CREATION_DATE:
                        column = createCreationDateColumn();
                        break;

                    case LAST_ACTIVITY:
                        column = createLastActivityColumn();
                        break;

                    case GROUP:
                        column = createGroupColumn();
                        break;

                    case PHASE:
                        column = createPhaseColumn();
                        break;

                    case DEADLINE:
                        if (isDeadlineEnabled) {
                            column = createDeadlineColumn();
                        }
                        break;
                }
            }

            if (column != null) {
                table.addColumn(column, columnTitle);
                columnMap.put(columnTitle, column);
            }
        }
    }

    /**
     * Builds one column from three cells drawn side by side: a direction or status icon, a Dismiss
     * link shown only for commit to-dos, and the item text linked to its review.
     */
    private IdentityColumn<IUnversionedActionItem> createReviewColumn() {
        SafeHtmlCell cell = new SafeHtmlCell();
        Column<IUnversionedActionItem, ?> imageColumn = new Column<IUnversionedActionItem, SafeHtml>(cell) {

            @Override
            public SafeHtml getValue(IUnversionedActionItem value) {

                ImageResource imageResource;
                String altText;

                final ActionItemType type = value.getType();
                // A null author flag counts as not the author.
                final boolean isAuthor = value.isAuthorCurrentUser() != null ? value.isAuthorCurrentUser() : false;
                boolean isClosedReviewType = type.accept(ClosedActionItemTypeVisitor.INSTANCE);

                // Open items authored by the current user get up arrows, open items of others get
                // down arrows, and closed items (complete, canceled or rejected) get a check
                // whoever the author is. Example: another user's open review that needs the
                // current user's action shows the down arrow with the alt text Incoming.
                if (isAuthor && !isClosedReviewType) {
                    if (type.isUserActionRequired()) {
                        imageResource = IMAGES.getIconArrowUpAction();
                        altText = "Action Required";
                    } else {
                        imageResource = IMAGES.getIconArrowUp();
                        altText = "Outgoing";
                    }
                } else if (!isClosedReviewType) {
                    if (type.isUserActionRequired()) {
                        imageResource = IMAGES.getIconArrowDown();
                        altText = "Incoming";
                    } else {
                        imageResource = IMAGES.getIconArrowDownWaiting();
                        altText = "Waiting";
                    }
                } else {
                    imageResource = IMAGES.getIconArrowCheck();
                    altText = "Completed";
                }

                AbstractImagePrototype image = AbstractImagePrototype.create(imageResource);
                return WebClientUtils.getImgHtml(image, null, altText);
            }
        };

        final Cell<IUnversionedActionItem> dismissCell = new LinkActionCell<IUnversionedActionItem>(
                "Dismiss", dismissActionDelegate) {
            @Override
            public void render(Context context, IUnversionedActionItem actionItem, SafeHtmlBuilder sb) {
                // Other types render nothing in this slot, so only REVIEW_NEEDS_COMMIT rows offer
                // a Dismiss link.
                if (actionItem.getType() == ActionItemType.REVIEW_NEEDS_COMMIT) {
                    super.render(context, actionItem, sb);
                }
            }
        };
        Column<IUnversionedActionItem, ?> dismissColumn = new IdentityColumn(dismissCell);

        Cell<IUnversionedActionItem> textCell = new AbstractCell<IUnversionedActionItem>() {

            @Override
            public void render(Context context, IUnversionedActionItem actionItem, SafeHtmlBuilder sb) {
                // Without a presenter the history mapper cannot build tokens, so the cell stays
                // empty until setPresenter runs.
                if (!placeHistoryMapper.isActive()) {
                    return;
                }
                String url;

                // An item tied to a review links to that review's summary place as a '#' history
                // token; other items fall back to their own relative URL, and with neither the
                // text is shown without a link.
                if (actionItem.getReviewId() != null) {
                    // use history mapper to obtain correct place URL
                    url = '#' + placeHistoryMapper.getToken(new ReviewSummaryPlace(actionItem.getReviewId()));
                } else {
                    url = actionItem.getRelativeUrl();
                }

                if (url != null) {
                    // The URL is HTML-escaped before it goes into the attribute, and the closing
                    // tag below is written only when this opening tag was.
                    sb.append(SafeHtmlUtils.fromTrustedString("<a href=\"" + SafeHtmlUtils.htmlEscape(url) + "\">"));
                }

                String text = actionItem.getReviewText();

                // Falls back to the next-action text when there is no review text, and to an empty
                // string when both are missing.
                if (Strings.isNullOrEmpty(text)) {
                    text = actionItem.getNextActionText();
                }

                sb.appendEscaped(StringUtils.getValueOrDefault(text, ""));

                if (url != null) {
                    sb.appendHtmlConstant("</a>");
                }
            }
        };

        Column<IUnversionedActionItem, ?> textColumn = new IdentityColumn(textCell);

        // The composite renders its three columns in list order, and each receives the same row.
        Cell<IUnversionedActionItem> compositeCell = new CompositeCell(
                Arrays.asList(imageColumn, dismissColumn, textColumn));

        IdentityColumn<IUnversionedActionItem> column = new IdentityColumn<IUnversionedActionItem>(compositeCell);

        // The column is only marked sortable here; ordering the rows is left to whatever handles
        // the table's sort events.
        column.setCellStyleNames(style.review());
        column.setSortable(true);

        return column;
    }

    /**
     * Like the other text columns below, it shows a null value as an empty string and is marked
     * sortable.
     */
    private Column<IUnversionedActionItem, String> createProgressColumn() {
        Column<IUnversionedActionItem, String> column = new Column<IUnversionedActionItem, String>(new TextCell()) {
            @Override
            public String getValue(IUnversionedActionItem actionItem) {
                return StringUtils.getValueOrDefault(actionItem.getNextActionText(), "");
            }
        };

        column.setSortable(true);
        return column;
    }

    private Column<IUnversionedActionItem, String> createAuthorColumn() {
        Column<IUnversionedActionItem, String> column = new Column<IUnversionedActionItem, String>(new TextCell()) {
            @Override
            public String getValue(IUnversionedActionItem actionItem) {
                return StringUtils.getValueOrDefault(actionItem.getAuthorText(), "");
            }
        };

        column.setSortable(true);
        return column;
    }

    private Column<IUnversionedActionItem, String> createRoleColumn() {
        Column<IUnversionedActionItem, String> column = new Column<IUnversionedActionItem, String>(new TextCell()) {
            @Override
            public String getValue(IUnversionedActionItem actionItem) {
                return StringUtils.getValueOrDefault(actionItem.getRoleText(), "");
            }
        };

        column.setSortable(true);
        return column;
    }

    /**
     * Needs userDateTimeFormat to be set before the column is built; creation dates show as a date
     * only, while last activity shows date and time.
     */
    private Column<IUnversionedActionItem, Date> createCreationDateColumn() {
        Column<IUnversionedActionItem, Date> column = new Column<IUnversionedActionItem, Date>(
                new DateCell(userDateTimeFormat.getDateFormat())) {
            @Override
            public Date getValue(IUnversionedActionItem actionItem) {
                return actionItem.getCreationDate();
            }
        };

        column.setSortable(true);
        return column;
    }

    private Column<IUnversionedActionItem, Date> createLastActivityColumn() {
        Column<IUnversionedActionItem, Date> column = new Column<IUnversionedActionItem, Date>(
                new DateCell(userDateTimeFormat.getDateTimeFormat())) {
            @Override
            public Date getValue(IUnversionedActionItem actionItem) {
                return actionItem.getLastActivityDate();
            }
        };

        column.setSortable(true);
        return column;
    }

    private Column<IUnversionedActionItem, String> createGroupColumn() {
        Column<IUnversionedActionItem, String> column = new Column<IUnversionedActionItem, String>(new TextCell()) {
            @Override
            public String getValue(IUnversionedActionItem actionItem) {
                return StringUtils.getValueOrDefault(actionItem.getGroupTitle(), "");
            }
        };

        column.setSortable(true);
        return column;
    }

    private Column<IUnversionedActionItem, String> createPhaseColumn() {
        Column<IUnversionedActionItem, String> column = new Column<IUnversionedActionItem, String>(new TextCell()) {
            @Override
            public String getValue(IUnversionedActionItem actionItem) {
                return StringUtils.getValueOrDefault(actionItem.getPhase().getName(), "");
            }
        };

        column.setSortable(true);
        return column;
    }

    /**
     * Built only when addColumn sees that deadlines are enabled; it uses the date-only format.
     */
    private Column<IUnversionedActionItem, Date> createDeadlineColumn() {
        Column<IUnversionedActionItem, Date> column = new Column<IUnversionedActionItem, Date>(
                new DateCell(userDateTimeFormat.getDateFormat())) {
            @Override
            public Date getValue(IUnversionedActionItem actionItem) {
                return actionItem.getDeadline();
            }
        };

        column.setSortable(true);
        return column;
    }

    /**
     * Reads the custom-field map with the full prefixed key, for example cf_Priority, so the map's
     * keys must carry the prefix.
     */
    private Column<IUnversionedActionItem, String> createCustomFieldColumn(final String columnTitle) {
        Column<IUnversionedActionItem, String> column = new Column<IUnversionedActionItem, String>(new TextCell()) {
            @Override
            public String getValue(IUnversionedActionItem actionItem) {
                return StringUtils.getValueOrDefault(actionItem.getCustomFieldMap().get(columnTitle), "");
            }
        };

        column.setSortable(true);
        return column;
    }

    @Override
    public void setTableColumns(List<String> userDashboardColumns) {
        // Removes columns from index 0 until none remain, then rebuilds: a null list shows the
        // defaults, otherwise the review column comes first, followed by the user's columns in
        // their saved order.
        while (table.getColumnCount() > 0) {
            table.removeColumn(0);
        }

        if (userDashboardColumns == null) {
            ActionItemColumn.getDefaultColumns().forEach(columnTitle -> addColumn(columnTitle));
        } else {
            addColumn(ActionItemColumn.REVIEW.getTitle());
            for (String columnTitle : userDashboardColumns) {
                addColumn(columnTitle);
            }
        }
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        section.ensureDebugId(baseID + ".section");
        activeFilter.ensureDebugId(baseID + ".activeFilter");
        waitingFilter.ensureDebugId(baseID + ".waitingFilter");
        closedFilter.ensureDebugId(baseID + ".closedFilter");
        table.ensureDebugId(baseID + ".table");
    }

    @Override
    public void setPresenter(ActionItemsPresenter presenter) {
        // Also activates the history mapper, which lets the review text cells render their links.
        this.presenter = presenter;
        placeHistoryMapper.setPresenter(presenter);
        ISectionHeader sectionHeader = section.getSectionHeader();
        sectionHeader.addStyleName(ActionItemsPresenter.COMMON_STYLES.dashboardSectionHeader());
    }

    @Override
    public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat) {
        this.userDateTimeFormat = userDateTimeFormat;
    }

    @Override
    public FilterTextBox getFilterTextBox() {
        return filterTextBox;
    }

    @Override
    public IFilterCheckBox getActiveFilter() {
        return activeFilter;
    }

    @Override
    public IFilterCheckBox getWaitingFilter() {
        return waitingFilter;
    }

    @Override
    public IFilterCheckBox getClosedFilter() {
        return closedFilter;
    }

    @Override
    public void setCounts(int numActive, int numWaiting) {
        // Only the active and waiting filters show counts; the closed filter gets none.
        activeFilter.setItemsNumber(numActive);
        waitingFilter.setItemsNumber(numWaiting);
    }

    @Override
    public void setEmptyTableText(String text) {
        emptyTableLabel.setText(text);
    }

    @Override
    public final IsCellTable<IUnversionedActionItem> getTable() {
        // Hands out the table through the IsCellTable wrapper rather than as the raw CellTable.
        return CellTableWrapper.create(table);
    }

    /**
     * Forwards token and place lookups to the presenter's own history mapper, so review links use
     * the application's token format; isActive tells callers whether a presenter is attached
     * before they call getToken or getPlace.
     */
    static class ActionItemsHistoryMapper implements AppPlaceHistoryMapper {
        ActionItemsPresenter presenter;

        public void setPresenter(ActionItemsPresenter presenter) {
            this.presenter = presenter;
        }

        public boolean isActive() {
            return (presenter != null);
        }

        @Override
        public String getToken(Place place) {
            return presenter.getPlaceHistoryMapper().getToken(place);
        }

        @Override
        public Place getPlace(String token) {
            return presenter.getPlaceHistoryMapper().getPlace(token);
        }
    }
}
