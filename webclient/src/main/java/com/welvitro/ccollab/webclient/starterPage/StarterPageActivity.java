/*
 * Drives the first-run page. On start it puts the view straight onto the root panel, asks the
 * server for the product list and turns each product into a clickable link. Clicking a link sends
 * its license token to the server for activation; success reloads the app at the empty token, and
 * failure goes through processCallBackError. That method either replaces the list with a single
 * link to the dashboard or opens a dialog whose buttons come back to the same onClick, adding a
 * license-code box for two trial-license messages. The chosen token, the typed code and the open
 * dialog are kept in fields between these calls.
 */
package com.welvitro.ccollab.webclient.starterPage;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.commandLink.CommandLink;
import com.welvitro.ccollab.webclient.common.commandLink.ICommandLink;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;

import java.util.ArrayList;

public class StarterPageActivity extends AbstractActivity implements
		IStarterPageView.Presenter, AcceptsOneWidget {

	/**
	 * Added to the already-initialized link so it shows as selected.
	 */
	private static final String CMDLINK_SELECTED_CSS_CLASS = "commandLinkSelected";
	private static final String FA_CHECK_GREEN = "<i class=\"fa fa-check commandLinkIcon\" style='color:green'/>";
	private static final String FA_BUILDING = "<i class=\"fa fa-building commandLinkIcon\" />";
	private static final String FA_USERS = "<i class=\"fa fa-users commandLinkIcon\" />";
	private static final String FA_GLOBE = "<i class=\"fa fa-globe commandLinkIcon\" />";

	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final PlaceController placeController;
	private final IStarterPageView view;
	private StandardDialog dialog;
	/**
	 * Created once and reused by every dialog, so onClick can read the code typed into whichever
	 * dialog is open.
	 */
	private TextBox licenseCodeInput = new TextBox();
	/**
	 * Set from the last clicked link and reused when the dialog OK button resends activation with
	 * a typed license code.
	 */
	private String productToken;
	private final IUnversionedClientApiAsync SERVICE;

	@Inject
	public StarterPageActivity(IUnversionedClientApiAsync api,
			IStarterPageView view, IErrorHandler errorHandler,
			PlaceController placeController) {
		this.api = api;
		this.view = view;
		this.errorHandler = errorHandler;
		this.placeController = placeController;

		// Service proxy built by deferred binding; both server calls in this class go through it.
		SERVICE = GWT.create(IUnversionedClientApi.class);

		// The view sizes itself to 100% at once and registers this activity for window resize
		// events.
		this.view.setPresenter(this);
	}

	/**
	 * Invoked by the ActivityManager to start a new Activity
	 */
	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {

		// The panel passed in is ignored: the root panel is emptied and the view is added to it
		// directly, which is why setWidget below does nothing.
		RootPanel.get().clear();
		addToRootPanel(view);

		// The reply arrives later through getProductListAsyncCallBack; a failure message goes to
		// processCallBackError, which also handles the already-initialized case.
		SERVICE.getProductList(getProductListAsyncCallBack);
	}

	private void goToDashboard() {

		// Clearing the token and then reloading restarts the whole application at the default
		// place; changing only the hash would not reload the page.
		Window.Location.replace("#");
		Window.Location.reload();
	}

	private void addToRootPanel(IStarterPageView view) {
		RootPanel.get().add(view);
	}

	@Override
	public void setWidget(IsWidget w) {
	}

	@Override
	public void onStop() {
		// Drops the dialog so a later Button click is not compared against a stale Cancel button.
		this.dialog = null;
	}

	@Override
	public void onResize(ResizeEvent event) {
		setWidgetToMaxWidthAndHeight();
	}

	@Override
	public void setWidgetToMaxWidthAndHeight() {
		view.setWidth("100%");
		view.setHeight("100%");
	}

	/**
	 * One handler serves both the command links and the dialog buttons. A link click stores its
	 * value as the product token. Cancel only shows the product list again; OK reads the typed
	 * license code and stops if it is empty. The token "Activated" comes only from the
	 * already-initialized link and goes straight to the dashboard.
	 */
	@Override
	public void onClick(ClickEvent event) {

		String licenseCode = "";
		Object srcObject = event.getSource();

		if (srcObject instanceof ICommandLink) {
			ICommandLink commandLink = (ICommandLink) srcObject;
			productToken = commandLink.getValue();
		} else if (srcObject instanceof Button) {
			// Any dialog button restores the link list that processCallBackError hid before
			// deciding what to do.
			view.getContext().setVisible(true);
			view.getTextMessage().setText("Product Initialization");
			// Cancel ends here, leaving the list visible for another choice.
			if (dialog != null && srcObject == dialog.getCancelButton())
				return;

			licenseCode = licenseCodeInput.getText();
			if (licenseCode.equals("")) {
				return;
			}
		}

		// Link clicks and OK both reach this point; after OK the typed code is sent with the
		// stored token, while a plain link click sends an empty code.
		if (productToken.equals("Activated"))
			goToDashboard();
		else
			SERVICE.activateProductFirstRun(productToken, licenseCode,
					initProductAsyncCallBack);
	}

	/**
	 * Rebuilds the link list from scratch; a null list leaves it empty.
	 */
	private void processCommandLinks(ArrayList<ProductInfo> products) {
		view.getContext().clear();
		String fontAwesomeIcon = "";

		if (products != null) {
			for (ProductInfo p : products) {
				ICommandLink commandLink = new CommandLink();
				commandLink.isVertical(true);

				// The trimmed secondary name is shown after the primary name and is also matched
				// exactly against Enterprise, Team and Community to pick the icon.
				String productVersion = p.getSecondaryName().trim();

				commandLink.setText(p.getPrimaryName() + " " + productVersion);
				commandLink.setNotes(p.getDescription());
				// The license token becomes the link's value, which onClick stores as
				// productToken.
				commandLink.setValue(p.getLicenseToken());
				commandLink.addClickHandler(this);

				if (productVersion.equals("Enterprise"))
					fontAwesomeIcon = FA_BUILDING;

				if (productVersion.equals("Team"))
					fontAwesomeIcon = FA_USERS;

				if (productVersion.equals("Community"))
					fontAwesomeIcon = FA_GLOBE;

				commandLink.setFontAwesomeIcon(fontAwesomeIcon);

				view.getContext().add(commandLink);
			}
		}
	}

	/**
	 * Replaces the list and header text with one preselected link whose value is Activated, so
	 * clicking it skips the server and reloads into the dashboard.
	 */
	private void processAlreadyActivatedException() {

		view.getTextMessage().setText("");
		view.getContext().clear();

		String CMDLINK_MESSAGE = "Collaborator has already been initialized";
		String CMDLINK_NOTE = "Collaborator has already been initialized. Please select this command link to proceed to the main screen";

		ICommandLink commandLink = new CommandLink();
		commandLink.setText(CMDLINK_MESSAGE);
		commandLink.addClickHandler(this);
		commandLink.setValue("Activated");
		commandLink.addStyleName(CMDLINK_SELECTED_CSS_CLASS);
		commandLink.setNotes(CMDLINK_NOTE);
		commandLink.setFontAwesomeIcon(FA_CHECK_GREEN);

		view.getContext().add(commandLink);
	}

	/**
	 * Chooses between the already-initialized link and an error dialog by comparing the whole
	 * server message with that exact text.
	 */
	private void processCallBackError(String message) {

		if (message.equals("Collaborator has already been initialized"))
			processAlreadyActivatedException();
		else {
			// The list stays hidden while the dialog is up; onClick makes it visible again when
			// either dialog button is pressed.
			view.getContext().setVisible(false);
			view.getTextMessage().setText("");

			// A new dialog is built for each error and stored, so onClick can tell its Cancel
			// button apart from OK.
			dialog = new StandardDialog();
			dialog.setText("Product Initialization Error");
			// OK goes to onClick, which resends activation only if the license box holds text.
			dialog.getOkButton().addClickHandler(this);

			HTML dialogText = new HTML();
			FlowPanel flowPanel = new FlowPanel();

			// setup message
			dialogText.setHTML(message);

			// Error when Collab server not running
			if (message.trim().equals("0"))
				dialogText
						.setHTML("Unable to activate product. Server is unavailable. Please try again later or contact support");

			// add it to panel
			flowPanel.add(dialogText);

			// Only these two trial-license messages open the manual entry form, with a visible
			// Cancel button and the shared license box; other errors show OK alone.
			if (message
					.startsWith("Unfortunately, we were unable to automatically acquire a trial license.")
					|| message
							.startsWith("Unfortunately, that does not appear to be a valid license code.")) {

				dialog.setHTML("Trial License Code (manual entry)");

				dialog.getCancelButton().setVisible(true);
				dialog.getCancelButton().addClickHandler(this);

				FlowPanel fp = new FlowPanel();
				fp.add(new InlineLabel("Trial License Code: "));
				licenseCodeInput.setVisibleLength(50);
				fp.add(licenseCodeInput);

				flowPanel.add(fp);
			} else
				dialog.getCancelButton().setVisible(false);

			// init dialog
			dialog.setWidget(flowPanel);
			// Glass masks the page behind the dialog while it is centered.
			dialog.setGlassEnabled(true);
			dialog.center();
		}
	}

	/**
	 * A null result leaves the view untouched, while an empty list clears it.
	 */
	final private AsyncCallback<ArrayList<ProductInfo>> getProductListAsyncCallBack = new AsyncCallback<ArrayList<ProductInfo>>() {

		@Override
		public void onFailure(Throwable caught) {
			processCallBackError(caught.getMessage());
		}

		@Override
		public void onSuccess(ArrayList<ProductInfo> result) {
			if (result != null)
				processCommandLinks(result);
		}

	};

	/**
	 * Success means the product is activated, so the app reloads into the dashboard.
	 */
	final private AsyncCallback<Void> initProductAsyncCallBack = new AsyncCallback<Void>() {

		@Override
		public void onFailure(Throwable caught) {
			processCallBackError(caught.getMessage());
		}

		@Override
		public void onSuccess(Void result) {
			goToDashboard();
		}

	};
}
