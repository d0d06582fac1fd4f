/*
 * Shows a dialog where the user enters an external name for a defect. On OK, the dialog passes
 * that name to the defect edit view's trackExternally. The static show method creates a fresh
 * instance, stores the parent view and pre-fills the text box, which also runs validation, and
 * then centres the dialog. Validation enables OK only when the box holds some text, sets the
 * button's hint to match, and runs again on every key release in the box.
 */
package com.welvitro.ccollab.webclient.common.defect.external;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.defect.edit.IDefectEditView;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;

public class TrackDefectExternallyDialog extends StandardDialog {
    interface TrackDefectExternallyDialogUiBinder extends UiBinder<Widget, TrackDefectExternallyDialog> {
    }

    private static final String DIALOG_CAPTION = "Track externally";
    private static final String HAS_EXTERNAL_NAME_OK_BUTTON_HINT = "Track in external bug tracking system";
    public static final String EXTERNAL_NAME_LABEL = "External Name:";

    private static TrackDefectExternallyDialogUiBinder ourUiBinder = GWT
            .create(TrackDefectExternallyDialogUiBinder.class);

    private IDefectEditView parentView;

    @UiField Label externalNameLabel;
    @UiField TextBox externalNameTextBox;

    private static final String NO_EXTERNAL_NAME_OK_BUTTON_HINT = "External name must not be empty";

    /**
     * createAndBindUi must run before anything else touches externalNameTextBox, because that
     * UiField is only filled in by the binding.
     */
    private TrackDefectExternallyDialog() {
        setWidget(ourUiBinder.createAndBindUi(this));
        setText(DIALOG_CAPTION);
    }

    /**
     * The text is set before center so the OK button already shows the right state when the dialog
     * appears; a null or empty externalName opens the dialog with OK disabled.
     */
    public static void show(IDefectEditView parentView, String externalName) {
        TrackDefectExternallyDialog dialog = new TrackDefectExternallyDialog();
        dialog.setParentView(parentView);
        dialog.setExternalName(externalName);
        dialog.center();
    }

    private void setParentView(IDefectEditView parentView) {
        this.parentView = parentView;
    }

    private void setExternalName(String externalName) {
        externalNameTextBox.setText(externalName);

        validate();
    }

    /**
     * Only null or empty counts as missing, so a name made only of spaces such as " " still
     * enables OK.
     */
    private void validate() {
        String externalName = externalNameTextBox.getValue();
        boolean isOkButtonEnabled = !Strings.isNullOrEmpty(externalName);
        Button okButton = getOkButton();
        okButton.setEnabled(isOkButtonEnabled);
        okButton.setTitle(
                isOkButtonEnabled ? HAS_EXTERNAL_NAME_OK_BUTTON_HINT : NO_EXTERNAL_NAME_OK_BUTTON_HINT);
    }

    @Override
    protected void performOk() {
        // With no parent view, OK still closes through super.performOk but tracks nothing.
        if (parentView != null) {
            String externalBugName = externalNameTextBox.getText();
            parentView.trackExternally(externalBugName);
        }
        super.performOk();
    }

    @UiHandler("externalNameTextBox") void onExternalNameTextBoxKeyUp(KeyUpEvent e) {
        validate();
    }
}
