/*
 * Adds a table column that shows a refresh icon link on each remote system item row. Rendering
 * ignores the row value and emits the same link for every row. A click in the cell reaches
 * onBrowserEvent, which asks the server API to refresh that item by its id. The callback for that
 * request comes from the refresh context given at construction, built around the error handler's
 * default callback.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.IToolButtonHtmlTemplates;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

class RefreshColumn extends IdentityColumn<IRemoteSystemItem>
{
    /**
     * Shared tool button template that supplies the icon markup placed inside the link.
     */
    private static final IToolButtonHtmlTemplates HTML_TEMPLATE = GWT.create(IToolButtonHtmlTemplates.class);

    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IUnversionedClientApiAsync api;
    private final IErrorHandler errorHandler;
    private final IModelRefreshContext<? extends IUnversionedReviewSummary> context;

    interface Style extends CssResource
    {
    }

    interface Templates extends SafeHtmlTemplates
    {
        /**
         * The href is a no-op script URL, so the anchor is styled and clickable as a link but does
         * not navigate away.
         */
        @Template("<a class=\"{0}\" title=\"{1}\" href=\"javascript:;\">{2}</a>")
        SafeHtml actionRefresh(String className, String title, SafeHtml refreshHtml);
    }

    private static final RefreshColumn.Templates TEMPLATE = GWT.create(RefreshColumn.Templates.class);

    public RefreshColumn(IWebclientResources commonResources, IUnversionedClientApiAsync api, IUnversionedClientSystemGlobals systemGlobals,
            IErrorHandler errorHandler, IModelRefreshContext<? extends IUnversionedReviewSummary> context)
    {
        super(createCell(commonResources));
        this.api = api;
        this.systemGlobals = systemGlobals;
        this.errorHandler = errorHandler;
        this.context = context;
    }

    static Cell<IRemoteSystemItem> createCell(IWebclientResources commonResources)
    {
        // Passing "click" makes the cell consume only click events, so the table forwards only
        // clicks to this column.
        return new AbstractCell<IRemoteSystemItem>("click")
        {
            @Override
            public void render(Context context, IRemoteSystemItem value, SafeHtmlBuilder sb)
            {
                SafeHtml refreshHtml = HTML_TEMPLATE.getFaNoMargin("fa fa-sync");
                sb.append(TEMPLATE.actionRefresh("", "Manually Refresh Status", refreshHtml));
            }
        };
    }

    /**
     * Overrides the cell's own event handling: any event forwarded here, which is a click,
     * refreshes the row's item. The parent element and the native event are unused.
     */
    @Override
    public void onBrowserEvent(Cell.Context context, Element parent, IRemoteSystemItem workItem, NativeEvent event)
    {
        performAction(workItem);
    }

    private void performAction(IRemoteSystemItem workItem)
    {
        // execute action on work item
        AsyncCallback<Void> callback = context.refreshAfter(errorHandler.defaultError());
        // Only the item's id is sent; any later model update arrives through the context callback.
        api.remoteSystemItemRefresh(workItem.getId(), callback);
    }

}
