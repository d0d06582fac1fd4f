/*
 * Shows the current user's action items in a sortable cell table and keeps its filters and sort
 * order in per-user local settings. The constructor wires the view and starts loading the date
 * format. bind attaches the checkbox, text-box and sort handlers. refresh reads the dashboard
 * model from the bound context, applies column settings and the stored filter and sort state, and
 * then either asks the server for a text-filtered list or sorts the model's items into the active,
 * waiting and closed groups. refresh and the column methods use the context, so they rely on bind
 * having been called and unbind not yet.
 */
package com.welvitro.ccollab.webclient.dashboard.actionitems;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.HasAllKeyHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.unversioned.IDashboardData;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.cell.DefaultColumnSortHandler;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.section.FilterTextBox;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;
import com.welvitro.ccollab.webclient.utils.string.StringUtils;

import java.util.List;
import java.util.Map;

public class ActionItemsPresenter implements IUserDateTimeFormat
{
    /**
     * Created once through GWT deferred binding and shared by every presenter instance.
     */
    private static final IWebclientResources COMMON_RESOURCES = GWT.create( IWebclientResources.class );
    protected static final IWebclientStyle COMMON_STYLES = COMMON_RESOURCES.style();

    private final IActionItemsView view;
    private final AppPlaceHistoryMapper placeHistoryMapper;

    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IUnversionedClientApiAsync api;
    private final ILocalSettings localSettings;
    private final IErrorHandler errorHandler;

    private final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
    private final ListDataProvider<IUnversionedActionItem> dataProvider = new ListDataProvider<>();
    /**
     * Built over dataProvider, so a column sort reorders the provider's list, which the table then
     * redraws.
     */
    private final DefaultColumnSortHandler<IUnversionedActionItem> sortHandler = new DefaultColumnSortHandler<>( dataProvider );

    /**
     * These are only key suffixes; each save or load prefixes them with the user's login and a
     * dot, as in "<login>.ShowActiveActionItems", so users sharing a browser keep separate
     * settings.
     */
    private final String SHOW_ACTIVE_ACTION_ITEMS_SETTING_NAME = "ShowActiveActionItems";
    private final String SHOW_WAITING_ACTION_ITEMS_SETTING_NAME = "ShowWaitingActionItems";
    private final String SHOW_CLOSED_ACTION_ITEMS_SETTING_NAME = "ShowClosedActionItems";
    private final String ACTION_ITEMS_SORTING_COLUMN_INDEX_SETTING_NAME = "ActionItemsAreSortedBy";
    private final String ACTION_ITEMS_ASCENDING_SETTING_NAME = "AreActionItemsSortedAscending";

    /**
     * Set by bind and cleared by unbind; refresh, addUserDashboardColumn,
     * removeUserDashboardColumn and dismissCommitTodo dereference it, so they must run only while
     * bound.
     */
    private IModelRefreshContext<IDashboardData> context;
    private UserDateTimeFormat userDateTimeFormat;
    private FilterTextBox filterTextBox;

    @Inject private ActionItemsPresenter( IActionItemsView view
                                        , AppPlaceHistoryMapper placeHistoryMapper
                                        , IUnversionedClientSystemGlobals systemGlobals
                                        , IUnversionedClientApiAsync api
                                        , ILocalSettingsFactory localSettingsFactory
                                        , IErrorHandler errorHandler )
    {
        this.view = view;
        this.placeHistoryMapper = placeHistoryMapper;
        this.systemGlobals = systemGlobals;
        this.api = api;
        this.localSettings = localSettingsFactory.getLocalSettings( ActionItemsPresenter.class );
        this.errorHandler = errorHandler;
        filterTextBox = view.getFilterTextBox();

        // Until a format is set through setUserDateTimeFormat, getUserDateTimeFormat falls back to
        // a default UserDateTimeFormat.
        DateUtils.setUserDateTimeFormatFromApi( this, api, errorHandler );

        // This placeholder stays until populateActionItems first runs and replaces it with the
        // empty-list message.
        view.setEmptyTableText( "Loading..." );
    }

    private IsCellTable<IUnversionedActionItem> getTable() { return view.getTable(); }

    /**
     * Every registration goes into handlerRegistration so unbind can remove them all in one call;
     * the table gets two sort handlers, one that reorders the data and one that persists the
     * chosen sort.
     */
    public void bind( IModelRefreshContext<IDashboardData> context )
    {
        this.context = context;

        view.setPresenter( this );
        view.setDeadlineEnabled( systemGlobals.isDeadlineEnabled() );

        handlerRegistration.add( hookFilter( view.getActiveFilter() ) );
        handlerRegistration.add( hookFilter( view.getWaitingFilter() ) );
        handlerRegistration.add( hookFilter( view.getClosedFilter() ) );
        handlerRegistration.add( hookTextBoxFilter( filterTextBox ) );

        dataProvider.addDataDisplay( getTable() );
        handlerRegistration.add( getTable().addColumnSortHandler( sortHandler ) );
        handlerRegistration.add( hookTableSorting( getTable() ) );
    }

    /**
     * Any of the three checkboxes saves all three states before refreshing, so the stored values
     * already match the new choice when refresh reads the settings back through loadLocalSettings.
     */
    private HandlerRegistration hookFilter( final HasValue<Boolean> filter )
    {
        return filter.addValueChangeHandler( new ValueChangeHandler<Boolean>()
        {
            public void onValueChange( ValueChangeEvent<Boolean> event )
            {
                saveFiltersStateToLocalSettings();
                refresh();
            }
        } );
    }

    /**
     * Each key release with text in the box starts a server request, so typing "ab" sends one
     * request for "a" and one for "ab"; filterActionItems drops the reply for "a" once the box
     * reads "ab". Escape or an emptied box goes back to the model's unfiltered list without a
     * server call.
     */
    private HandlerRegistration hookTextBoxFilter( final HasAllKeyHandlers filter )
    {
        return filter.addKeyUpHandler( new KeyUpHandler()
        {
            public void onKeyUp( KeyUpEvent event )
            {
                // Comparing ignoring case with the empty string is simply an emptiness test.
                if( event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE || filterTextBox.getText().equalsIgnoreCase( "" ) )
                {
                    filterTextBox.setText( "" );
                    filterTextBox.displayBusyIcon( false );
                    refresh();
                }
                else
                {
                    filterTextBox.displayBusyIcon( true );
                    filterActionItems();
                }
            }
        } );
    }

    /**
     * populateActionItems also fires a sort event after every load, so this saves the sort state
     * on each repopulation as well as on user clicks.
     */
    private HandlerRegistration hookTableSorting( IsCellTable<IUnversionedActionItem> table )
    {
        return table.addColumnSortHandler( new ColumnSortEvent.Handler()
        {
            public void onColumnSort( ColumnSortEvent event )
            {
                saveTableSortingStateToLocalSettings();
            }
        } );
    }

    /**
     * The list is cleared before the display is detached, so the table no longer shows the old
     * items.
     */
    public void unbind()
    {
        view.setPresenter( null );
        view.setEmptyTableText( "" );

        this.context = null;

        handlerRegistration.removeHandler();
        dataProvider.getList().clear();
        dataProvider.removeDataDisplay( getTable() );
    }

    /**
     * Settings are loaded before the item list is built because populateActionItems reads the
     * checkbox values that loadLocalSettings may restore.
     */
    public void refresh()
    {
        IDashboardData dashboardData = this.context.getModel();

        view.setUserDateTimeFormat(getUserDateTimeFormat());
        view.setTableColumnSettings( dashboardData.getUserColumns(), dashboardData.getCustomFieldColumns() );
        view.setTableColumns( dashboardData.getUserColumns() );
        loadLocalSettings();

        // With text in the filter box, the server's filtered list replaces the model's items, and
        // the list arrives later through filterActionItemsCallBack.
        if( !StringUtils.isEmpty( filterTextBox.getText() ) )
            filterActionItems();
        else
            populateActionItems( dashboardData.getActionItems() );
    }

    /**
     * The server call is not awaited: the local model changes at once and a failure only reaches
     * the default error handler. The table shows the new column on the next refresh.
     */
    public void addUserDashboardColumn( String columnTitle )
    {
        api.addUserDashboardColumn( systemGlobals.getSelf().getId(), columnTitle, errorHandler.defaultError() );
        context.getModel().getUserColumns().add( columnTitle );
    }

    public void removeUserDashboardColumn( String columnTitle )
    {
        api.removeUserDashboardColumn( systemGlobals.getSelf().getId(), columnTitle, errorHandler.defaultError());
        context.getModel().getUserColumns().remove( columnTitle );
    }

    /**
     * Items that are waiting but not closed form the waiting group, items that are closed (waiting
     * or not) form the closed group, and all others are active. The counts cover only shown items,
     * so with the active checkbox cleared numActive stays 0, and closed items are never counted.
     */
    private void populateActionItems( List<? extends IUnversionedActionItem> actionItems )
    {
        boolean isShowActiveReviewOnView = view.getActiveFilter().getValue();
        boolean isShowWaitingReviewOnView = view.getWaitingFilter().getValue();
        boolean isShowClosedReviewOnView = view.getClosedFilter().getValue();

        // Sized to the input, since at most every item is kept.
        List<IUnversionedActionItem> filteredActionItems = Lists.newArrayListWithExpectedSize( actionItems.size() );
        int numActive = 0;
        int numWaiting = 0;
        for( IUnversionedActionItem actionItem : actionItems )
        {
            ActionItemType type = actionItem.getType();
            boolean isClosedReviewStatus = type.accept( ClosedActionItemTypeVisitor.INSTANCE );
            boolean isWaitingReviewStatus = type.accept( WaitingActionItemVisitor.INSTANCE );
            boolean show = false;
            if( isWaitingReviewStatus && !isClosedReviewStatus )
            {
                if( isShowWaitingReviewOnView )
                {
                    numWaiting++;
                    show = true;
                }
            }
            else if( isClosedReviewStatus || isWaitingReviewStatus )
            {
                if( isShowClosedReviewOnView )
                    show = true;
            }
            else if( isShowActiveReviewOnView )
            {
                numActive++;
                show = true;
            }
            if( show )
                filteredActionItems.add( actionItem );
        }

        view.setCounts( numActive, numWaiting );
        view.setEmptyTableText( "You have no Action Items" );

        // Firing a sort event with the table's current sort list reapplies that sort to the newly
        // set list through sortHandler.
        dataProvider.setList( filteredActionItems );
        ColumnSortEvent.fire( getTable(), getTable().getColumnSortList() );
    }

    private void filterActionItems()
    {
        // The text is captured at request time so the callbacks can tell whether the box still
        // holds the same text when the reply arrives.
        final String filterText = filterTextBox.getText();
        api.filterCurrentUserActionItems( systemGlobals.getSelf().getId(), filterText, new AsyncCallback<List<? extends IUnversionedActionItem>>()
        {
            public void onFailure( Throwable caught )
            {
                // A failure for outdated text is also discarded, so neither the error nor the
                // busy-icon reset comes from an old request.
                if( filterText.equals( filterTextBox.getText() ) )
                    filterActionItemsCallBack.onFailure( caught );
            }

            public void onSuccess( List<? extends IUnversionedActionItem> actionItems )
            {
                // A reply for text that is no longer in the box is dropped.
                if( filterText.equals( filterTextBox.getText() ) )
                    filterActionItemsCallBack.onSuccess( actionItems );
            }
        } );
    }

    AppPlaceHistoryMapper getPlaceHistoryMapper()
    {
        return placeHistoryMapper;
    }

    void dismissCommitTodo( IUnversionedActionItem actionItem )
    {
        // refreshAfter wraps the default error callback so the dashboard model is refreshed once
        // the dismissal completes.
        api.dismissCommitTodo( actionItem.getReviewId(), context.refreshAfter( errorHandler.defaultError() ) );
    }

    private void saveFiltersStateToLocalSettings()
    {
        String userName = systemGlobals.getSelf().getLogin();
        // With no login there is no key prefix, so nothing is saved; loadLocalSettings likewise
        // restores nothing.
        if( userName != null )
        {
            localSettings.save( userName+"."+SHOW_ACTIVE_ACTION_ITEMS_SETTING_NAME, view.getActiveFilter().getValue() );
            localSettings.save( userName+"."+SHOW_WAITING_ACTION_ITEMS_SETTING_NAME, view.getWaitingFilter().getValue() );
            localSettings.save( userName+"."+SHOW_CLOSED_ACTION_ITEMS_SETTING_NAME, view.getClosedFilter().getValue() );
        }
    }

    private void saveTableSortingStateToLocalSettings()
    {
        String userName = systemGlobals.getSelf().getLogin();
        if( userName != null )
        {
            ColumnSortList columnSortList = getTable().getColumnSortList();
            // Only the primary sort entry is stored, by column title found through a reverse
            // lookup in the view's column map; a column missing from the map stores a null title.
            if( columnSortList.size() > 0 )
            {
                ColumnSortList.ColumnSortInfo columnSortInfo = columnSortList.get( 0 );
                String sortedColumnTitle = view.getColumnMap().entrySet().stream()
                    .filter( entry -> entry.getValue().equals( columnSortInfo.getColumn() ) )
                    .map( Map.Entry::getKey )
                        .findAny()
                        .orElse( null );
                boolean isColumnSortedAscending = columnSortInfo.isAscending();

                localSettings.save( userName+"."+ACTION_ITEMS_SORTING_COLUMN_INDEX_SETTING_NAME, sortedColumnTitle );
                localSettings.save( userName+"."+ACTION_ITEMS_ASCENDING_SETTING_NAME, isColumnSortedAscending );
            }
        }
    }

    private void loadLocalSettings()
    {
        String userName = systemGlobals.getSelf().getLogin();
        if( userName != null )
        {
            // The third argument is the default used when nothing is stored: active and waiting
            // start checked, closed starts cleared.
            localSettings.initValue( view.getActiveFilter(), userName+"."+SHOW_ACTIVE_ACTION_ITEMS_SETTING_NAME, true, false );
            localSettings.initValue( view.getWaitingFilter(), userName + "." + SHOW_WAITING_ACTION_ITEMS_SETTING_NAME, true, false );
            localSettings.initValue( view.getClosedFilter(), userName + "." + SHOW_CLOSED_ACTION_ITEMS_SETTING_NAME, false, false );

            String sortedColumnTitle = localSettings.load( userName+"."+ACTION_ITEMS_SORTING_COLUMN_INDEX_SETTING_NAME );
            Column column = view.getColumnMap().get( sortedColumnTitle );
            // The sort is restored only if the stored title still names a column in the map; it
            // then replaces the whole sort list with that single column, ascending unless stored
            // otherwise.
            if( column != null )
            {
                boolean isColumnSortedAscending = localSettings.load( userName+"."+ACTION_ITEMS_ASCENDING_SETTING_NAME, true );

                ColumnSortList columnSortList = getTable().getColumnSortList();
                columnSortList.clear();
                columnSortList.push( new ColumnSortList.ColumnSortInfo( column, isColumnSortedAscending  ) );
            }
        }
    }

    /**
     * Created lazily on first use, so refresh always has a format to hand to the view.
     */
    private UserDateTimeFormat getUserDateTimeFormat()
    {
        if( userDateTimeFormat == null )
            userDateTimeFormat = new UserDateTimeFormat();
        return userDateTimeFormat;
    }

    public void setUserDateTimeFormat( UserDateTimeFormat userDateTimeFormat )
    {
        this.userDateTimeFormat = userDateTimeFormat;
    }

    /**
     * One callback shared by all filter requests; both outcomes hide the busy icon, and it is
     * reached only through the stale-text check in filterActionItems.
     */
    private final AsyncCallback<List<? extends IUnversionedActionItem>> filterActionItemsCallBack = new AsyncCallback<List<? extends IUnversionedActionItem>>()
    {
        public void onFailure( Throwable caught )
        {
            filterTextBox.displayBusyIcon( false );
            errorHandler.defaultError().onFailure( caught );
        }

        public void onSuccess( List<? extends IUnversionedActionItem> actionItems )
        {
            filterTextBox.displayBusyIcon( false );
            populateActionItems( actionItems );
        }
    };
}
