/*
 * Renders a table column whose cells each show a cancel icon link for removing a remote system
 * link from a review. The icon is built once per render from the shared resources and wrapped in
 * an escaped anchor template. A click on a cell opens a confirmation dialog, and only the dialog's
 * OK path sends the removal request. The response goes back through the review's refresh context.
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
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

/**
 * Because it is an identity column, each row's own item is passed to the cell and to the click
 * handler unchanged.
 */
class RemoveColumn extends IdentityColumn<IRemoteSystemItem> {

	private final IUnversionedClientSystemGlobals systemGlobals;
	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final IModelRefreshContext<? extends IUnversionedReviewSummary> context;
	/**
	 * Generated once and shared by every cell and instance; SafeHtmlTemplates escapes the string
	 * arguments before inserting them.
	 */
	private static final Templates TEMPLATE = GWT.create(Templates.class);

	public RemoveColumn(final IWebclientResources commonResources, IUnversionedClientApiAsync api, IUnversionedClientSystemGlobals systemGlobals, IErrorHandler errorHandler,
	                    IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super(createCell(commonResources));

		this.api = api;
		this.systemGlobals = systemGlobals;
		this.errorHandler = errorHandler;
		this.context = context;
	}

	/**
	 * Static so it can run in the super constructor call, before any instance fields are assigned.
	 */
	static Cell<IRemoteSystemItem> createCell(final IWebclientResources commonResources) {
		// Declaring "click" as the consumed event is what lets the cell table deliver clicks on
		// this cell to onBrowserEvent.
		return new AbstractCell<IRemoteSystemItem>("click") {
			@Override
			public void render(Context context, IRemoteSystemItem value, SafeHtmlBuilder sb) {
				SafeHtml imageHtml = AbstractImagePrototype.create(commonResources.cancel()).getSafeHtml();
				sb.append(TEMPLATE.actionRemove("", "Remove from Review", imageHtml));
			}
		};
	}

	@Override
	public void onBrowserEvent(com.google.gwt.cell.client.Cell.Context context, Element parent, final IRemoteSystemItem workItem, NativeEvent event) {
        // The dialog text is built from the row's item ID, so the user confirms a specific link.
        ConfirmDialog confirmPopup = new ConfirmDialog("Confirm Remove Remote System Link", "Are you sure you want to remove remote system link with ID " + workItem.getId() + "?", "Remove", "Cancel") {
            @Override
            protected void performOk() {
                // The base performOk runs first, then the removal request is sent; Cancel never
                // reaches performAction.
                super.performOk();
                performAction(workItem);
            }
        };

        // Nothing is sent here; the request waits on the dialog's OK button.
        confirmPopup.center();
	}

	private void performAction(IRemoteSystemItem workItem) {
        // The default error handling is passed through the refresh context's refreshAfter, and the
        // resulting callback is used for the removal call.
        AsyncCallback<java.lang.Void> callback = context.refreshAfter(errorHandler.defaultError());
        // The request carries three IDs: the review taken from the item's own summary, the current
        // user from the system globals, and the link being removed.
        api.remoteSystemItemRemove(workItem.getReviewSummary().getReviewId(), systemGlobals.getSelf().getId(), workItem.getId(), callback);
	}

	static interface Style extends CssResource {

	}

	static interface Templates extends SafeHtmlTemplates {
		/**
		 * The title and class arguments are escaped as attribute text; the image is already
		 * SafeHtml and goes in as is.
		 */
		@Template("<a class=\"{0}\" title=\"{1}\" href=\"javascript:;\">{2}</a>")
		SafeHtml actionRemove(String cssClass, String title, SafeHtml image);

	}
}
