/*
 * Modal confirmation for signing or declining a review. show builds the dialog, hides the password
 * input under single sign-on and centers the dialog. OK reads the login and password and passes
 * them, with the status and the caller's spinner, to SignOffActivityCommon.signOff. Cancel takes
 * the spinner off and re-enables the button. Only SIGNED and DECLINED are handled, and only SIGNED
 * shows the pull request merge message.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.signoff;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.common.spinner.SpinnerBuilder;
import com.welvitro.ccollab.webclient.reviewsummary.common.PullRequestStateHelper;

public class ConfirmReviewSignOffDialog extends StandardDialog {

    interface ConfirmReviewSignOffDialogUiBinder extends UiBinder<Widget, ConfirmReviewSignOffDialog> {}

    public static String LABEL_PASSWORD = "Please enter your password:";
    public static String LABEL_LOGIN = "Please enter your login:";
    private static String DIALOG_CAPTION_SIGNED = "Confirm the Review Sign-Off";
    private static String DIALOG_CAPTION_DECLINE = "Confirm Review Decline";
    private static String ASSERT_UNSUPPORTED_STATUS = "Unsupported status";

    /**
     * One binder, created once through GWT.create, is shared by every dialog instance.
     */
    private static ConfirmReviewSignOffDialogUiBinder uiBinder = GWT
            .create(ConfirmReviewSignOffDialogUiBinder.class);
    private final SignOffActivityCommon presenter;
    private final SignatureStatus status;
    private final SpinnerBuilder spinnerBuilder;
    private final IUnversionedClientSystemGlobals systemGlobals;

    @UiField
    Label autoMergeWarning;
    @UiField
    Label loginLabel;
    @UiField
    Label passwordLabel;
    @UiField
    TextBox userNameTextBox;
    @UiField
    PasswordTextBox passwordTextBox;

    /**
     * The constructor is private so dialogs are built only through show, which also applies the
     * SSO layout.
     */
    private ConfirmReviewSignOffDialog(SignOffActivityCommon presenter, SignatureStatus status,
            IPullRequestInfo pullRequestInfo, SpinnerBuilder spinnerBuilder,
            IUnversionedClientSystemGlobals systemGlobals) {
        super();
        this.presenter = presenter;
        this.status = status;
        this.spinnerBuilder = spinnerBuilder;
        this.systemGlobals = systemGlobals;
        // Binding must come first, because it fills the UiField labels that the switch below
        // writes to.
        setWidget(uiBinder.createAndBindUi(this));
        switch (status) {
            case SIGNED:
                autoMergeWarning.setText(
                        PullRequestStateHelper.getPullRequestStateMessageForComplete(pullRequestInfo));
                setText(DIALOG_CAPTION_SIGNED);
                break;
            case DECLINED:
                setText(DIALOG_CAPTION_DECLINE);
                break;
            default:
                // When assertions are off, any other status leaves the dialog without a caption.
                assert false : ASSERT_UNSUPPORTED_STATUS;
        }
    }

    public static void show(SignOffActivityCommon presenter, final SignatureStatus status,
            IPullRequestInfo pullRequestInfo, SpinnerBuilder spinnerBuilder,
            IUnversionedClientSystemGlobals systemGlobals) {
        ConfirmReviewSignOffDialog dialogBox = new ConfirmReviewSignOffDialog(presenter, status,
                pullRequestInfo, spinnerBuilder, systemGlobals);
        // Under SSO no password is asked for, so the field and its label are hidden and the field
        // is disabled; performOk then sends a null password.
        if (systemGlobals.isSSOEnabled()) {
            dialogBox.passwordTextBox.setEnabled(false);
            dialogBox.passwordTextBox.setVisible(false);
            dialogBox.passwordLabel.setVisible(false);
        }
        dialogBox.center();
    }

    @Override
    protected void performOk() {
        String userName = userNameTextBox.getText();
        String password = null;
        if (!systemGlobals.isSSOEnabled()) {
            // nullToEmpty turns a null box text into "", so without SSO the password passed on is
            // never null.
            password = Strings.nullToEmpty(passwordTextBox.getText());
        }
        // The spinner stays on at this point: signOff receives it and wraps it in the
        // SpinnerCallback of the request it sends.
        presenter.signOff(userName, password, status, spinnerBuilder);
        super.performOk();
    }

    @Override
    protected void performCancel() {
        spinnerBuilder.getOriginalElement();
        // remove the spinner and re-enable the button
        spinnerBuilder.enableElement();
        super.performCancel();
    }
}
