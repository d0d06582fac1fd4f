/*
 * Renders the setup popup from a server or user reason by visiting the reason once for each piece
 * of text: window title, header, command-link label, notes and icon, and progress text. The second
 * server visitor stores header, notes and icon in fields that later calls read. So init must run
 * before initLicenseInfos, which reuses the stored notes and decides visibility by comparing the
 * rendered header with the unlicensed header text. The init and save buttons forward to the
 * presenter, so setPresenter has to be called before the popup is shown. User init skips the
 * prompt and shows only the progress indicator.
 */
package com.welvitro.ccollab.webclient.initserver;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.commandLink.CommandLink;
import com.welvitro.ccollab.webclient.common.progress.ProgressIndicator;

public class InitServerViewImpl extends Composite implements InitServerView
{
	/**
	 * Injected once in the static block so the style's CSS classes exist before any instance is
	 * built.
	 */
	private static final IWebclientStyle style;
	private static InitServerViewImplUiBinder uiBinder = GWT.create(InitServerViewImplUiBinder.class);
	private static final String FA_SIGN_IN= "<i class='fa fa-sign-in commandLinkIcon' aria-hidden='true' />";
	private static final String FA_UPGRADE = "<i class='fa fa-database commandLinkIcon' aria-hidden='true' />";
	private static final String EXLAMATION = "<i class='fa fa-exclamation-circle commandLinkIcon' aria-hidden='true' />";
	/**
	 * Set by the second visitor in init(ServerNotInitializedReason); a reason that doesn't assign
	 * them keeps the value from an earlier call, or null on the first.
	 */
	private String commandLinkNotes;
	private String contentHeader;
	private String faIconText;

	static
	{
		style = GWT.<IWebclientResources>create(IWebclientResources.class).style();
		style.ensureInjected();
	}

	interface InitServerViewImplUiBinder extends UiBinder<Widget, InitServerViewImpl>
	{
	}

	/**
	 * Holds this composite as its only widget; show() displays it.
	 */
	private final PopupPanel popup;

	@UiField IWebclientResources common;
	@UiField FlowPanel promptPanel;
	@UiField HTML messageHeaderHTML;
	@UiField HTML licenseKeyMessage;
	@UiField CommandLink initButton;
	@UiField ProgressIndicator progress;

	@UiField Label nodeIDLabel;
	@UiField TextBox nodeID;
	@UiField Label companyKeyLabel;
	@UiField TextBox companyKey;
	@UiField Label licenseCodesLabel;
	@UiField TextArea licenseCodes;
	@UiField Button SaveLicenseButton;

	private InitServerPresenter presenter;

	public InitServerViewImpl()
	{
		// Must run first: createAndBindUi fills the @UiField members, and common is read on the
		// next lines.
		initWidget(uiBinder.createAndBindUi(this));
		popup = new PopupPanel();
		popup.addStyleName(common.style().viewPanelPopupLayer());
		popup.setWidget(this);
		ensureDebugId("init-server");
	}

	@Override
	public void setPresenter(InitServerPresenter presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public void init(final ServerNotInitializedReason reason)
	{
		promptPanel.setVisible(true);
		progress.setVisible(false);
		licenseKeyMessage.setVisible(false);

		// Each of the four reason kinds maps to its own window title.
		Window.setTitle(reason.accept(new ServerNotInitializedReason.IServerNotInitializedReasonVisitor<String>() {

			@Override
			public String visitInitialize()
			{
				return "Database Initialization Required";
			}

			@Override
			public String visitUpgrade()
			{
				return "Database Upgrade Required";
			}

			@Override
			public String visitNeedsUpgradeButNotLicensed() {
				return "Your license does not work with this version of the product";
			}

			@Override
			public String visitOther()
			{
				return "Server Not Initialized";
			}

		}));

		// Visited only for its side effects on the three fields; the returned empty string is
		// discarded. visitOther assigns only contentHeader.
		reason.accept(new ServerNotInitializedReason.IServerNotInitializedReasonVisitor<String>() {

			@Override
			public String visitInitialize()
			{
				contentHeader = "Thanks for installing Collaborator";
				commandLinkNotes = "You are now ready to start using the best team code review tool on the planet!";
				faIconText = FA_SIGN_IN;
				return "";
			}

			@Override
			public String visitUpgrade()
			{
				contentHeader = "You must upgrade your database to continue.";
				commandLinkNotes = "Before proceeding you should backup your current database. If you are an administrator and are ready to proceed, click this button to set up the database.<br>This process may take some time; please be patient.";
				faIconText = FA_UPGRADE;
				return "";
			}

			@Override
			public String visitNeedsUpgradeButNotLicensed() {
				contentHeader = "Your license does not work with this version of the server.";
				commandLinkNotes = "Please contact <b>licensing@vendor.example</b> with your NodeID for a current license and enter it below.</p>";
				faIconText = EXLAMATION;
				return "";
			}

			@Override
			public String visitOther()
			{
				contentHeader = "<p>This server is not available.</p><p>Please contact your administrator for assistance. (Check the server logs.)";
				return "";
			}

		});
		// This header also drives shouldDisplayLicenseInfos, so its unlicensed text must stay
		// identical to the literal there.
		messageHeaderHTML.setHTML(contentHeader);

		// Null marks reasons with no action, for example visitOther: the text becomes empty and
		// the button is hidden, while visitUpgrade yields a visible "Upgrade Database" button.
		String buttonText = reason.accept(new ServerNotInitializedReason.IServerNotInitializedReasonVisitor<String>() {
			@Override
			public String visitInitialize()
			{
				return "Get Started!";
			}

			@Override
			public String visitUpgrade()
			{
				return "Upgrade Database";
			}

			@Override
			public String visitOther()
			{
				return null;
			}

			@Override
			public String visitNeedsUpgradeButNotLicensed() {
				return null;
			}

		});
		initButton.setText(Strings.nullToEmpty(buttonText));
		// Notes and icon are only replaced when non-empty, so an empty value leaves the button's
		// previous notes or icon in place.
		if (!Strings.isNullOrEmpty(commandLinkNotes))
		{
			initButton.setNotes(commandLinkNotes);
		}
		if (!Strings.isNullOrEmpty(faIconText))
		{
			initButton.setFontAwesomeIcon(faIconText);
		}
		initButton.setVisible(buttonText!=null);

		// Progress text is shown only after a click hides the prompt in onInitButtonClick.
		progress.setText(reason.accept(new ServerNotInitializedReason.IServerNotInitializedReasonVisitor<String>() {

			@Override
			public String visitInitialize()
			{
				return "Upgrade Database";
			}

			@Override
			public String visitUpgrade()
			{
				return "Upgrading...";
			}

			@Override
			public String visitOther()
			{
				return "";
			}

			@Override
			public String visitNeedsUpgradeButNotLicensed() {
				return "";
			}
		}));
	}

	@Override
	public void init(final UserNotInitializedReason reason)
	{
		Window.setTitle(reason.accept(new UserNotInitializedReason.IUserNotInitializedReasonVisitor<String>() {
			@Override
			public String visitCrowdGroup()
			{
				return "Please wait while Collaborator syncs group memberships and review access";
			}

			@Override
			public String visitOther()
			{
				return "User Not Initialized";
			}
		}));
		// User initialization needs no input, so the prompt, license fields and button are hidden
		// and only the progress indicator shows.
		promptPanel.setVisible(false);
		progress.setVisible(true);
		licenseKeyMessage.setVisible(false);
		hideLicenseInfos();
		initButton.setVisible(false);
		progress.setText(reason.accept(new UserNotInitializedReason.IUserNotInitializedReasonVisitor<String>() {
			@Override
			public String visitCrowdGroup()
			{
				return "Please wait while Collaborator syncs group memberships and review access";
			}

			@Override
			public String visitOther()
			{
				return "";
			}
		}));
	}

	@Override
	public void show()
	{
		popup.show();
	}

	@Override
	public void initLicenseInfos(String nodeIDString, String companyKeyString)
	{
		boolean isVisible = false;
		// When shown, the instructions reuse commandLinkNotes from the last server init, which for
		// an unlicensed server asks for a current license.
		if (shouldDisplayLicenseInfos(nodeIDString, companyKeyString))
		{
			isVisible = true;
			//populate text fields with licensing information
			nodeID.setText(nodeIDString);
			companyKey.setText(companyKeyString);
			//change instructions message
			licenseKeyMessage.setHTML(commandLinkNotes);
		}

		//show licensing panel if it needs to be displayed otherwise hide it
		licenseKeyMessage.setVisible(isVisible);
		// All eight licensing widgets share one flag so they appear and disappear together.
		nodeIDLabel.setVisible(isVisible);
		nodeID.setVisible(isVisible);
		companyKeyLabel.setVisible(isVisible);
		companyKey.setVisible(isVisible);
		licenseCodesLabel.setVisible(isVisible);
		licenseCodes.setVisible(isVisible);
		SaveLicenseButton.setVisible(isVisible);
	}

	/**
	 * Same as initLicenseInfos with a failing check, but without touching the text boxes or the
	 * message content.
	 */
	public void hideLicenseInfos()
	{
		boolean isVisible = false;
		licenseKeyMessage.setVisible(isVisible);
		nodeIDLabel.setVisible(isVisible);
		nodeID.setVisible(isVisible);
		companyKeyLabel.setVisible(isVisible);
		companyKey.setVisible(isVisible);
		licenseCodesLabel.setVisible(isVisible);
		licenseCodes.setVisible(isVisible);
		SaveLicenseButton.setVisible(isVisible);
	}

	private boolean shouldDisplayLicenseInfos(String nodeIDString, String companyKeyString)
	{
		// True only when the header equals the unlicensed-version text ignoring case and both
		// values are non-null. Empty strings pass, so the presenter's empty defaults still show
		// the fields while its null, null call hides them.
		return "Your license does not work with this version of the server.".equalsIgnoreCase(messageHeaderHTML.getHTML()) && (nodeIDString!=null) && (companyKeyString!=null);
	}

	@UiHandler("initButton")
	void onInitButtonClick(ClickEvent event) {
		// Reloads the page once the server reports success; failures are left to the callback
		// adapter the presenter builds.
		presenter.initServer(new SuccessCallback<Void>() {
			@Override
			public void onSuccess(Void result)
			{
				WebClientUtils.reloadBrowser();
			}
		});
		// Switches to the progress view immediately, before the asynchronous call returns.
		promptPanel.setVisible(false);
		progress.setVisible(true);

	}

	@UiHandler("SaveLicenseButton")
	void onSaveLicenseButtonClick(ClickEvent event) {
		// Sends the company key and license codes as typed; the node ID box is displayed but its
		// text is not sent.
		presenter.setLicenseCodes(companyKey.getText(), licenseCodes.getText());
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		// IDs are the base plus a suffix, e.g. "init-server" from the constructor gives
		// "init-server.prompt"; only these four widgets get one.
		super.onEnsureDebugId(baseID);
		promptPanel.ensureDebugId(baseID + ".prompt");
		messageHeaderHTML.ensureDebugId(baseID + ".message");
		initButton.ensureDebugId(baseID + ".initButton");
		progress.ensureDebugId(baseID + ".progress");
	}

}
