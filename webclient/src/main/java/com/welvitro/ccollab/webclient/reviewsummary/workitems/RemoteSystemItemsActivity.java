/*
 * Shows a review's remote system items in a cell table and keeps the table in step with the model.
 * start attaches the list provider to the view's table and adds the Action column, plus the Remove
 * column in edit mode, then registers model listeners in a deferred update; onStop undoes all of
 * this. Model changes go either to refreshData, which copies the item list and rebuilds an
 * item-to-row index, or to a redraw of one row found through that index. Edit mode decides whether
 * the add activity runs and whether the Remove column shows; table flushes are batched into one
 * command.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.activity.AbstractSubActivity;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.ReviewSummaryActivity;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.add.AddRemoteSystemItemsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteSystemItemsActivity extends AbstractSubActivity<IModelRefreshContext<? extends IUnversionedReviewSummary>>
{
    /**
     * Additions and deletions shift row positions, so the whole list and the index are rebuilt.
     * Added items get the item listener, as the items present at start do.
     */
    private final IReviewSummaryListener reviewSummaryListener = new ReviewSummaryAdapter()
    {
        public void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> deletedRemoteSystemItem)
        {
            refreshData();
        }

        public void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> addedRemoteSystemItem)
        {
            for (IRemoteSystemItem item : addedRemoteSystemItem)
                item.addIRemoteSystemItemListener(remoteSystemItemListener);
            refreshData();
        }
    };

    /**
     * A change to an item's title or status redraws only that item's row, found through the index,
     * instead of rebuilding the whole list.
     */
    private final IRemoteSystemItemListener remoteSystemItemListener = new IRemoteSystemItemListener()
    {
        public void remoteSystemItemStatusChanged(IRemoteSystemItem item, String newStatus)
        {
            refreshData(item);
        }

        public void remoteSystemItemTitleChanged(IRemoteSystemItem item, String newTitle)
        {
            refreshData(item);
        }
    };

    private final IReviewGeneralInfoListener generalInfoListener = new ReviewGeneralInfoAdapter()
    {
        @Override
        public void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo generalInfo, String whyNotAllowedToModify)
        {
            // A non-empty reason forces edit mode off, and the view into view mode even when edit
            // mode was off already; an empty one leaves edit mode as it is. The button state is
            // updated either way.
            if (!Strings.isNullOrEmpty(whyNotAllowedToModify))
            {
                setEditMode(false);
                view.setEditMode(false);
            }
            view.setWhyNotAllowedToModify(whyNotAllowedToModify);
        }
    };

    private final IsCellTable<IRemoteSystemItem> getTable()
    {
        return view.getTable();
    }

    private final ListDataProvider<IRemoteSystemItem> dataProvider = new ListDataProvider<IRemoteSystemItem>();
    /**
     * Maps each listed item to its row position and is rebuilt after every full refresh; if an
     * item is listed twice, the later position wins because put overwrites.
     */
    private final HashMap<IRemoteSystemItem, Integer> dataIndex = new HashMap<IRemoteSystemItem, Integer>();

    private final IRemoteSystemItemsView view;
    private final IUnversionedClientApiAsync api;
    private final IErrorHandler errorHandler;
    private final IUnversionedClientSystemGlobals systemGlobals;
    private final AddRemoteSystemItemsActivity addActivity;
    private final IWebclientResources commonResources;
    /**
     * Both columns are created anew in each start, so each one holds the context of that run.
     */
    private IdentityColumn<IRemoteSystemItem> removeColumn;
    private IdentityColumn<IRemoteSystemItem> refreshColumn;
    private IModelRefreshContext<? extends IUnversionedReviewSummary> context;
    private EventBus eventBus;
    /**
     * True while a flush command is pending, so several changes in one event share a single flush.
     */
    private boolean columnResizeScheduled = false;
    /**
     * Tracks the mode actually applied to the table, the add activity and the view; setEditMode
     * compares against it to skip switches that change nothing.
     */
    private boolean editMode = false;

    @Inject
    public RemoteSystemItemsActivity(IRemoteSystemItemsView view, IUnversionedClientApiAsync api, IErrorHandler errorHandler,
            IUnversionedClientSystemGlobals systemGlobals, AddRemoteSystemItemsActivity addActivity,
            IWebclientResources commonResources)
    {
        this.view = view;
        this.api = api;
        this.errorHandler = errorHandler;
        this.systemGlobals = systemGlobals;
        this.addActivity = addActivity;
        this.commonResources = commonResources;
        view.setTitle("Remote System Links");
        view.setEmptyText("There are no Remote System Links");
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context)
    {
        this.eventBus = eventBus;
        this.context = context;
        IUnversionedReviewSummary model = context.getModel();
        // The add activity runs only in edit mode, which is kept from an earlier start.
        if (editMode)
            addActivity.start(eventBus, context);
        dataProvider.addDataDisplay(getTable());
        view.setPresenter(this);
        // The whole section is hidden when the review template disables remote system links,
        // though the activity still runs.
        view.asWidget().setVisible(model.getGeneralInfo().getReviewTemplate().isRemoteSystemLinksEnabled());
        // Created after this.context is assigned, since the column keeps the context it is given.
        // Index 3 places Action right after the three columns inserted by configureTable.
        refreshColumn = createRefreshColumn();
        getTable().insertColumn(3, refreshColumn, "Action");

        // The Remove column must be in the table before the reason check below: a non-empty reason
        // calls setEditMode(false), which removes this column and stops the add activity.
        removeColumn = createRemoveColumn();
        if (editMode)
            getTable().addColumn(removeColumn, "Remove");

        // Listener registration waits for the context's deferred update; onStop removes the same
        // listeners from the model and from its current items.
        context.scheduleDeferredUpdate(new Scheduler.ScheduledCommand()
        {
            @Override
            public void execute()
            {
                IUnversionedReviewSummary model = context.getModel();
                model.addReviewSummaryListener(reviewSummaryListener);
                for (IRemoteSystemItem item : model.getRemoteSystemItems())
                    item.addIRemoteSystemItemListener(remoteSystemItemListener);
                model.getGeneralInfo().addReviewGeneralInfoListener(generalInfoListener);
            }
        });

        // Calling the listener directly applies the reason already in the model: a non-empty
        // reason turns edit mode off and disables the edit button, and an empty one enables the
        // button.
        generalInfoListener.whyNotAllowedToModifyGeneralInfoChanged(model.getGeneralInfo(), model.getGeneralInfo()
                .getWhyNotAllowedToModifyGeneralInfo());
        // Auto edit is decided after the reason is applied and is given the same reason; if edit
        // mode is already on, setEditMode(true) returns at once.
        boolean autoEdit = ReviewSummaryActivity.isAutoEnableSectionEditMode(systemGlobals, model, true, model.getGeneralInfo()
                .getWhyNotAllowedToModifyGeneralInfo());
        if (autoEdit)
            setEditMode(true);

        refreshData();

        // A done editing event on the bus switches edit mode off through the same path as every
        // other caller.
        eventBus.addHandler(DoneEditingRemoteSystemLinksEvent.TYPE, new DoneEditingRemoteSystemLinksEvent.Handler()
        {
            @Override
            public void doneEditing(DoneEditingRemoteSystemLinksEvent event)
            {
                setEditMode(false);
            }
        });
    }

    /**
     * Returns early when the mode is unchanged, so this path never adds or removes the Remove
     * column twice. Switching off undoes the switch-on steps in reverse order. The field is set
     * last, and one flush redraws the table with its changed columns.
     */
    void setEditMode(boolean editMode)
    {
        if (this.editMode == editMode)
            return;

        if (!editMode)
        {
            view.setEditMode(false);
            getTable().removeColumn(removeColumn);
            addActivity.onStop(context);
        }
        else
        {
            addActivity.start(eventBus, context);
            getTable().addColumn(removeColumn, "Remove");
            view.setEditMode(true);
        }
        scheduleColumnResize();
        this.editMode = editMode;
    }

    /**
     * Works from the context passed in rather than the field, which is cleared at the end.
     */
    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
    {
        IUnversionedReviewSummary model = context.getModel();
        model.removeReviewSummaryListener(reviewSummaryListener);
        for (IRemoteSystemItem item : model.getRemoteSystemItems())
            item.removeIRemoteSystemItemListener(remoteSystemItemListener);
        context.getModel().getGeneralInfo().removeReviewGeneralInfoListener(generalInfoListener);
        dataProvider.getList().clear();
        dataProvider.flush();
        dataProvider.removeDataDisplay(getTable());
        dataIndex.clear();
        // The Remove column is in the table and the add activity runs only while in edit mode.
        // editMode itself is left set, so the next start restores both.
        if (editMode)
        {
            getTable().removeColumn(removeColumn);
            addActivity.onStop(context);
        }
        // The Action column is removed on every stop because each start inserts a new one.
        getTable().removeColumn(refreshColumn);
        view.setPresenter(null);
        this.context = null;
    }

    /**
     * Copies the model's items into a new list so the provider does not share the model's list. It
     * then rebuilds the index and shows the list size as the count, so three items show "3". The
     * redraw waits for the batched flush.
     */
    private void refreshData()
    {
        dataProvider.setList(Lists.newArrayList(context.getModel().getRemoteSystemItems()));
        refreshDataIndex();
        view.setWorkItemCount(String.valueOf(dataProvider.getList().size()));
        scheduleColumnResize();
    }

    /**
     * Looks up the item's row in the index; an item that is not found, such as one not yet listed,
     * falls back to a full rebuild.
     */
    private void refreshData(IRemoteSystemItem workItem)
    {
        Integer index = dataIndex.get(workItem);
        if (index == null)
        {
            refreshData();
        }
        else
        {
            // Setting the same element back at its index makes the provider's list mark that row
            // as changed, so the next flush redraws it with the new title or status.
            dataProvider.getList().set(index, dataProvider.getList().get(index));
        }
        scheduleColumnResize();
    }

    /**
     * Maps each item to its position, so items [a, b] give a to 0 and b to 1. The map is cleared
     * first so removed items leave no stale entries.
     */
    private void refreshDataIndex()
    {
        dataIndex.clear();
        List<IRemoteSystemItem> list = dataProvider.getList();
        for (int i = 0; i < list.size(); i++)
        {
            dataIndex.put(list.get(i), i);
        }
    }

    /**
     * Called from the view's constructor. The activity later inserts Action at position 3 and
     * appends Remove, so these three columns stay first.
     */
    static void configureTable(IsCellTable<IRemoteSystemItem> table)
    {
        table.insertColumn(0, createSystemColumn(), "Remote System");
        table.insertColumn(1, createTitleColumn(), "Linked Item");
        table.insertColumn(2, createStatusColumn(), "Status");
    }

    static Column<IRemoteSystemItem, String> createSystemColumn()
    {
        TextCell systemCell = new TextCell();
        Column<IRemoteSystemItem, String> systemColumn = new Column<IRemoteSystemItem, String>(systemCell)
        {
            @Override
            public String getValue(IRemoteSystemItem workItem)
            {
                return workItem.getRemoteSystem().getTitle();
            }
        };
        systemColumn.setSortable(false);
        return systemColumn;
    }

    static Column<IRemoteSystemItem, SafeHtml> createTitleColumn()
    {
        SafeHtmlCell titleCell = new SafeHtmlCell();
        Column<IRemoteSystemItem, SafeHtml> titleColumn = new Column<IRemoteSystemItem, SafeHtml>(titleCell)
        {
            @Override
            public SafeHtml getValue(IRemoteSystemItem workItem)
            {
                String title;
                // With a URL, the title becomes a link that opens in a new window. The URL is
                // sanitized and then escaped, and the title goes through String.valueOf before
                // escaping.
                if (!Strings.isNullOrEmpty(workItem.getUrl()))
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("<a href=\"").append(SafeHtmlUtils.htmlEscape(UriUtils.sanitizeUri(workItem.getUrl())))
                            .append("\" target=\"_blank\">").append(SafeHtmlUtils.htmlEscape(String.valueOf(workItem.getTitle())))
                            .append("</a>");
                    title = builder.toString();
                }
                else
                {
                    title = SafeHtmlUtils.htmlEscape(workItem.getTitle());
                }
                // Treating the string as trusted holds only because every piece taken from the
                // item was escaped above.
                return SafeHtmlUtils.fromTrustedString(title);
            }
        };
        titleColumn.setSortable(false);
        return titleColumn;
    }

    /**
     * scheduleFinally runs the command at the end of the current browser event, so a column switch
     * and a refreshData made in the same event lead to one flush.
     */
    private void scheduleColumnResize()
    {
        if (columnResizeScheduled)
            return;

        columnResizeScheduled = true;
        Scheduler.get().scheduleFinally(new ColumnResizeCommand());
    }

    private class ColumnResizeCommand implements Scheduler.ScheduledCommand
    {
        @Override
        public void execute()
        {
            // Flushes only while the context is active. The flag is reset either way, so later
            // changes can schedule a flush again.
            if (context.isActive())
            {
                dataProvider.flush();
            }
            columnResizeScheduled = false;
        }
    }

    static Column<IRemoteSystemItem, String> createStatusColumn()
    {
        TextCell statusCell = new TextCell();
        Column<IRemoteSystemItem, String> statusColumn = new Column<IRemoteSystemItem, String>(statusCell)
        {
            @Override
            public String getValue(IRemoteSystemItem workItem)
            {
                // Status is shown in upper case, so open becomes OPEN; a null status stays null.
                return workItem.getStatus() != null ? workItem.getStatus().toUpperCase() : null;
            }
        };
        statusColumn.setSortable(false);
        return statusColumn;
    }

    private IdentityColumn<IRemoteSystemItem> createRemoveColumn()
    {
        // Reads the context field, so this must run after start has assigned it.
        return new RemoveColumn(commonResources, api, systemGlobals, errorHandler, context);
    }

    private IdentityColumn<IRemoteSystemItem> createRefreshColumn()
    {
        return new RefreshColumn(commonResources, api, systemGlobals, errorHandler, context);
    }

}
