/*
 * Sign-off widget whose button panel is shown only while SignatureStatus.getNoSignStatusText
 * returns null for the stored review status, participant status and sign permission. Each of the
 * three setters stores its value and works out the panel's visibility again. A sign click goes
 * through the presenter's merge-info check before the confirmation dialog appears, while a decline
 * click opens the dialog at once. Both handlers need the presenter that the activity sets in
 * start.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.signoff;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.webclient.common.spinner.impl.AnchorSpinnerBuilder;

public class SignOffViewImplCommon extends Composite implements ISignOffViewCommon {

    @UiField
    public Anchor signButton;
    @UiField
    public Anchor declineButton;

    @UiField
    public HTMLPanel buttonPanel;

    /**
     * Until a listener reports otherwise, both statuses read UNSIGNED and signing is not allowed.
     */
    protected SignatureStatus reviewSignatureStatus = SignatureStatus.UNSIGNED;
    protected SignatureStatus participantSignatureStatus = SignatureStatus.UNSIGNED;
    protected boolean isAllowedToSign = false;

    protected SignOffActivityCommon presenter;
    private String baseID;

    @Override
    public String getDebugName() {
        return "signoff";
    }

    @Override
    public void setPresenter(SignOffActivityCommon presenter) {
        this.presenter = presenter;
    }

    @UiHandler("signButton")
    public void onSignButtonClick(ClickEvent event) {
        // Anchors can deliver clicks while disabled, so the handler checks the enabled state
        // itself.
        if (signButton.isEnabled()) {
            AnchorSpinnerBuilder anchorSpinnerBuilder = new AnchorSpinnerBuilder(signButton);
            anchorSpinnerBuilder.applySpinner();
            // The sign button does not open the dialog itself: the presenter first fetches the
            // pull request merge info and opens the dialog on success.
            presenter.checkAndShowConfirmation(anchorSpinnerBuilder);
        }
    }

    @UiHandler("declineButton")
    public void onDeclineButtonClick(ClickEvent event) {
        if (declineButton.isEnabled()) {
            AnchorSpinnerBuilder anchorSpinnerBuilder = new AnchorSpinnerBuilder(declineButton);
            anchorSpinnerBuilder.applySpinner();
            // An empty DMPullRequestInfo is enough here because the dialog reads pull request info
            // only for SIGNED; systemGlobals comes from the presenter's protected field, which
            // this package can see.
            ConfirmReviewSignOffDialog.show(presenter, SignatureStatus.DECLINED, new DMPullRequestInfo(),
                    anchorSpinnerBuilder, presenter.systemGlobals);
        }
    }

    @Override
    public void setButtonsEnabled(boolean needsSignatures) {
        // One flag sets both buttons, so this method enables or disables them together.
        signButton.setEnabled(needsSignatures);
        declineButton.setEnabled(needsSignatures);
    }

    @Override
    public void setParticipantSignatureStatus(SignatureStatus status) {
        participantSignatureStatus = status;
        setStatusText();
    }

    @Override
    public void setIsAllowedToSign(boolean isAllowed) {
        isAllowedToSign = isAllowed;
        setStatusText();
    }

    /**
     * Overriding to prevent setting buttons texts each time the signature changes
     */
    @Override
    public void setSignText(String text) {
    }

    /**
     * Overriding to prevent setting buttons texts each time the signature changes
     */
    @Override
    public void setDeclineText(String text) {
    }

    @Override
    public void setReviewSignatureStatus(SignatureStatus status) {
        reviewSignatureStatus = status;
        setStatusText();
    }

    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        this.baseID = baseID;
        signButton.ensureDebugId(baseID + ".signButton");
        declineButton.ensureDebugId(baseID + ".declineButton");
        buttonPanel.ensureDebugId(baseID + ".buttonPanel");
    }

    // if the review is not in a reject or sign state and the participant is allowed to sign
    // make sure to keep the sign,and decline buttons visible. Otherwise hide them.
    protected void setStatusText() {
        String statusText = SignatureStatus.getNoSignStatusText(reviewSignatureStatus, participantSignatureStatus,
                isAllowedToSign);

        // The returned text is not shown here; only whether it is null decides the panel's
        // visibility.
        if (statusText != null) {
            buttonPanel.setVisible(false);
        } else {
            buttonPanel.setVisible(true);
        }
    }

}
