/*
 * Modal dialog that collects a name and email for an error report and sends them through the
 * presenter. On success it leaves debug mode and loads the URL the server returns. The email field
 * gates the OK button through validate, which runs at construction, after prefilling, and on each
 * key up in that field. Cancel leaves debug mode through the owning bar view, and both buttons
 * also act on Enter at key up.
 */
package com.welvitro.ccollab.webclient.debug.submit;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HasOneWidget;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.WebclientStyleConstants;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;

class AutoSubmitDialog extends DialogBox implements HasWidgets, HasOneWidget {

	interface AutoSubmitDialogUiBinder extends UiBinder<Widget, AutoSubmitDialog> {
	}
    
    interface IStyle extends CssResource {
		String hideObfuscate();
    }
    
	@UiField
	IStyle style;

	private static AutoSubmitDialogUiBinder uiBinder = GWT.create(AutoSubmitDialogUiBinder.class);

	private final SubmitErrorReportViewImpl submitViewImpl;

	@UiField TextBox userNameTextBox;
	@UiField TextBox emailTextBox;
	@UiField CheckBox obfuscateCheckBox;
	@UiField Button okButton;
	@UiField Button cancelButton;
	@UiField Anchor downloadLink;
	@UiField Label errorLabel;

	private SubmitErrorReportPresenter presenter;

	public AutoSubmitDialog(SubmitErrorReportViewImpl submitViewImpl) {
		this.submitViewImpl = submitViewImpl;
		setWidget(uiBinder.createAndBindUi(this));
		setAnimationEnabled(true);
		// Outside clicks and history changes do not close the dialog.
		setAutoHideEnabled(false);
		setAutoHideOnHistoryEventsEnabled(false);
		setGlassEnabled(true);
		setModal(true);
		int zindex = WebclientStyleConstants.getGlobalPopupIndex();
		getElement().getStyle().setZIndex(zindex);
		getGlassElement().getStyle().setZIndex(zindex);
		setText("Submit Error Report");
		downloadLink.setTitle("Download log without reporting error.");
		// The href is relative, so it resolves against the current page's URL.
		downloadLink.setHref("data/server?clientLog");

		// Runs before the presenter is set, while the email box is still empty, so OK starts
		// disabled.
		validate();
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		okButton.ensureDebugId(baseID + ".ok");
		downloadLink.ensureDebugId(baseID + ".download");
		cancelButton.ensureDebugId(baseID + ".cancel");
	}

	@UiHandler("okButton")
	void onOkButtonClick(ClickEvent event) {
		performOk();
	}

	@UiHandler("okButton")
	void onOkButtonKeyUp(KeyUpEvent event) {
		// Releasing Enter while the button has focus acts like a click.
		if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
			performOk();
		}
	}

	@UiHandler("cancelButton")
	void onCancelButtonClick(ClickEvent event) {
		performCancel();
	}

	@UiHandler("cancelButton")
	void onCancelButtonKeyUp(KeyUpEvent event) {
		if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
			performCancel();
		}
	}

	public void setPresenter(SubmitErrorReportPresenter presenter) {
		this.presenter = presenter;
		if (presenter.getReviewId() != null) {
			removeStyleName(style.hideObfuscate());
		}
		else {
			addStyleName(style.hideObfuscate());
		}
		String userName = presenter.getUserName();
		// A null value leaves its box unchanged, as happens when system globals cannot be read.
		if (userName != null) {
			userNameTextBox.setText(userName);
		}
		String email = presenter.getEmail();
		if (email != null) {
			emailTextBox.setText(email);
		}

		// Runs again after prefilling, so a known email enables OK at once.
		validate();
	}

	/**
	 * Only sets OK's enabled state and tooltip. With an empty email, OK is disabled and the
	 * tooltip holds the message; otherwise the tooltip is the empty string.
	 */
	private final void validate() {
		String errorMessage = null;
		if (Strings.isNullOrEmpty(emailTextBox.getValue())) {
			errorMessage = "You must supply an email address";
		}

		okButton.setEnabled(Strings.isNullOrEmpty(errorMessage));
		okButton.setTitle(Strings.nullToEmpty(errorMessage));
	}

	@UiHandler("emailTextBox")
	void onEmailTextBoxKeyUp(KeyUpEvent event) {
		validate();
	}

	private void performOk() {
        Boolean obfuscate = obfuscateCheckBox.getValue();
        // The label is kept so a failure can restore it after the waiting text set below.
        final String okText = okButton.getText();
        // Hides any earlier failure message at the start of each attempt.
        errorLabel.setVisible(false);
        presenter.submit(userNameTextBox.getValue(), emailTextBox.getValue(), obfuscate, new AsyncCallback<String>() {
            @Override
            public void onSuccess(final String url) {
                // The server returns the URL of the client without debug mode, which hands the
                // stored report over; debug mode ends first, then that page loads in this place.
                presenter.disableDebugMode(new SuccessCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        WebClientUtils.reloadBrowser(url + Window.Location.getHash());
                    }
                });
            }

            @Override
            public void onFailure(Throwable caught) {
                // Shows the error, restores the button label, and lets validate set the enabled
                // state and tooltip again from the email box.
                errorLabel.setVisible(true);
                okButton.setText(okText);
                validate();
            }
        });
		// Runs once submit has dispatched the request; OK stays disabled until a failure callback
		// validates again.
		okButton.setText("Reporting error...");
		okButton.setEnabled(false);
		okButton.setTitle(
				"Reporting error. Please wait for confirmation that report has been received; this may take some time...");
	}

	private void performCancel() {
		// Goes through the bar view, so Cancel here leaves debug mode and reloads the same way as
		// the bar's own Cancel.
		submitViewImpl.disableDebugMode();
	}
}
