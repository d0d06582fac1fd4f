/*
 * Shows a notice that syntax highlighting is not configured, at most until the user dismisses it
 * with cancel. Callers use the static show, which reads a flag from the local settings keyed by
 * this class and returns early once it is true. Admins get a configure button that navigates to
 * the highlighting admin page and a cancel button. Other users get only a cancel button. Only
 * performCancel stores the flag, so leaving through the configure button lets the notice appear
 * again on a later call.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.highlighting;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;

public class HighlightingNotConfiguredDialog extends StandardDialog
{
	private static String DIALOG_CAPTION = "Syntax Highlighting Not Configured";

	private static String CONFIGURE_BUTTON_TEXT = "Configure highlighting";

	private static String ADMIN_CANCEL_BUTTON_TEXT = "Not now";

	private static String USER_CANCEL_BUTTON_TEXT = "Got it";

	private static String IS_SHOWN_ALREADY_SETTING = "isShownAlready";

	interface HighlightingNotConfiguredDialogUiBinder extends UiBinder<Widget, HighlightingNotConfiguredDialog>
	{
	}

	private static HighlightingNotConfiguredDialogUiBinder uiBinder = GWT.create(HighlightingNotConfiguredDialogUiBinder.class);

	private ILocalSettingsFactory localSettingsFactory;

	/**
	 * Private, so show and its already-shown check are the only way to build the dialog.
	 */
	private HighlightingNotConfiguredDialog(IUnversionedClientSystemGlobals systemGlobals, ILocalSettingsFactory localSettingsFactory)
	{
		this.localSettingsFactory = localSettingsFactory;
		setWidget(uiBinder.createAndBindUi(this));

		setText(DIALOG_CAPTION);

		// The admin menu flag from the system globals decides whether the user is offered the
		// configure path.
		boolean isUserAdmin = systemGlobals.showAdminMenu();
		Button okButton = getOkButton();

		if (isUserAdmin)
		{
			okButton.setText(CONFIGURE_BUTTON_TEXT);
		}
		else
		{
			// Non-admins cannot configure highlighting here, so cancel is their only choice.
			okButton.setVisible(false);
		}

		String cancelButtonCaption = isUserAdmin ? ADMIN_CANCEL_BUTTON_TEXT : USER_CANCEL_BUTTON_TEXT;

		Button cancelButton = getCancelButton();
		cancelButton.setText(cancelButtonCaption);
	}

	public static void show(IUnversionedClientSystemGlobals systemGlobals, ILocalSettingsFactory localSettingsFactory)
	{
		ILocalSettings localSettings = localSettingsFactory.getLocalSettings(HighlightingNotConfiguredDialog.class);

		// The default of false makes a missing setting count as not yet shown, so the first call
		// displays the dialog.
		Boolean isShownAlready = localSettings.load(IS_SHOWN_ALREADY_SETTING, false);

		if (isShownAlready)
		{
			return;
		}

		HighlightingNotConfiguredDialog dialogBox = new HighlightingNotConfiguredDialog(systemGlobals, localSettingsFactory);

		dialogBox.center();
	}

	protected void performOk()
	{
		SafeUri adminHighlightingUri = UriUtils.fromTrustedString(
				"go?page=Admin&component=ErrorsAndMessages&ErrorsAndMessages_fingerPrint=861101&step=AdminHighlighting");
		SafeUri fullUri = WebClientUtils.toAbsoluteUrl(adminHighlightingUri);

		// Assigning the location leaves the current page; super.performOk is still called
		// afterwards to run the standard dialog OK handling.
		Window.Location.assign(fullUri.asString());

		super.performOk();
	}

	protected void performCancel()
	{
		ILocalSettings localSettings = localSettingsFactory.getLocalSettings(HighlightingNotConfiguredDialog.class);
		// Saving the flag here makes later calls to show return without building the dialog.
		localSettings.save(IS_SHOWN_ALREADY_SETTING, true);

		super.performCancel();
	}
}
