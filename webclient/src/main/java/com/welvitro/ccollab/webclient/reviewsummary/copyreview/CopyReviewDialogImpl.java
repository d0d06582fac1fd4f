/*
 * Shows a dialog that copies the current review into a new one, with a user-chosen title and
 * checkboxes for which parts to copy. The constructor binds the template, stores the API, the
 * refresh context, the place controller and the creating user, then fills read-only labels from a
 * map of general review info. Clicking create validates the title, disables the button and calls
 * doCopyReview with the review id taken from the context's model. On success the dialog hides and
 * the browser moves to the new review's summary; on failure an error popup appears and the button
 * is re-enabled.
 */
package com.welvitro.ccollab.webclient.reviewsummary.copyreview;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CopyReviewDialogImpl extends DialogBox {
    interface Binder extends UiBinder<Widget, CopyReviewDialogImpl> {
    }

    private IUnversionedClientApiAsync api;
    /**
     * Supplies the model whose review id is copied, and wraps the result callback through
     * refreshAfter before the API receives it.
     */
    private IModelRefreshContext<? extends IUnversionedReviewSummary> context;
    private final PlaceController placeController;
    /**
     * The user id sent to the server as the creator of the copy.
     */
    private int creatorId;

    @UiField TextBox titleTextBox;
    @UiField Label groupLabel;
    @UiField Label templateLabel;
    @UiField Label restrictAccessLabel;
    @UiField Label copyLabel;

    @UiField CheckBox participantsCheckBox;
    @UiField CheckBox customFieldsCheckBox;
    @UiField CheckBox participantCustomFieldsCheckBox;
    @UiField CheckBox materialsCheckBox;
    @UiField CheckBox remoteSystemLinksCheckBox;
    @UiField HTML errorHTML;

    @UiField Button closeButton;
    @UiField Button createReviewButton;

    public CopyReviewDialogImpl(IModelRefreshContext<? extends IUnversionedReviewSummary> context,
                                IUnversionedClientApiAsync api,
                                IErrorHandler errorHandler,
                                PlaceController placeController,
                                HashMap<String, String> reviewGeneralInfo,
                                int userId) {
        // autoHide is false, so a click outside the dialog does not dismiss it; only the close
        // button or a successful copy hides it.
        super(false);

        // Must run before any widget field is touched: the @UiField fields stay null until
        // createAndBindUi returns, and the label updates below depend on them.
        setWidget(((Binder)GWT.create(Binder.class)).createAndBindUi(this));

        this.api = api;
        this.context = context;
        this.creatorId = userId;
        this.placeController = placeController;

        // The glass panel covers the page behind the dialog, so the user cannot interact with it
        // while the dialog is open.
        setGlassEnabled(true);
        setAnimationEnabled(true);

        setText("Collaborator Copy Review");

        // center() also shows the dialog, so it becomes visible before the title and labels below
        // are filled in.
        center();

        //UI update from reviewGeneralInfo
        titleTextBox.setText("Untitled Review");

        // The map is looked up by fixed keys; a key that is absent yields null from HashMap.get.
        groupLabel.setText(reviewGeneralInfo.get("GROUP_NAME"));
        templateLabel.setText(reviewGeneralInfo.get("TEMPLATE_NAME"));
        restrictAccessLabel.setText(reviewGeneralInfo.get("RESTRICT_ACCESS"));
    }

    /**
     * Clears any earlier message, then collects one list item per failed rule and renders them as
     * a bulleted list. The only rule is a non-empty title, checked by length alone: "" fails and
     * returns false, while " " passes and returns true.
     */
    private boolean validate() {
        errorHTML.setHTML("");
        List<String> errorList = new ArrayList<String>();

        if (titleTextBox.getText().isEmpty()) {
            errorList.add("<li>Title can't be empty.</li>");
        }

        if (!errorList.isEmpty()) {
            StringBuilder errorHtmlStr = new StringBuilder();
            errorHtmlStr.append("<ul>");
            for (String errorStr : errorList) {
                errorHtmlStr.append(errorStr);
            }
            errorHtmlStr.append("</ul>");
            errorHTML.setHTML(errorHtmlStr.toString());
        }
        return errorList.isEmpty();
    }

    /**
     * CheckBox.getValue returns a Boolean, and the null check makes an unset box count as
     * unchecked. These methods share their names with the fields; Java tells a call from a field
     * access.
     */
    private boolean participantsCheckBox() {
        return participantsCheckBox.getValue() != null && participantsCheckBox.getValue();
    }
    private boolean customFieldsCheckBox() {
        return customFieldsCheckBox.getValue() != null && customFieldsCheckBox.getValue();
    }
    private boolean participantCustomFieldsCheckBox() {
        return participantCustomFieldsCheckBox.getValue() != null && participantCustomFieldsCheckBox.getValue();
    }
    private boolean materialsCheckBox() {
        return materialsCheckBox.getValue() != null && materialsCheckBox.getValue();
    }
    private boolean remoteSystemLinksCheckBox() {
        return remoteSystemLinksCheckBox.getValue() != null && remoteSystemLinksCheckBox.getValue();
    }

    /**
     * Gives every child a stable id derived from the dialog's id, e.g. baseID "copy" becomes
     * "copy.titleTextBox". It only runs once ensureDebugId is called on the dialog.
     */
    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        titleTextBox.ensureDebugId(baseID + ".titleTextBox");
        groupLabel.ensureDebugId(baseID + ".groupLabel");
        templateLabel.ensureDebugId(baseID + ".templateLabel");
        restrictAccessLabel.ensureDebugId(baseID + ".restrictAccessLabel");
        copyLabel.ensureDebugId(baseID + ".copyLabel");

        participantsCheckBox.ensureDebugId(baseID + ".participantsCheckBox");
        customFieldsCheckBox.ensureDebugId(baseID + ".customFieldsCheckBox");
        participantCustomFieldsCheckBox.ensureDebugId(baseID + ".participantCustomFieldsCheckBox");
        materialsCheckBox.ensureDebugId(baseID + ".materialsCheckBox");
        remoteSystemLinksCheckBox.ensureDebugId(baseID + ".remoteSystemLinksCheckBox");
        closeButton.ensureDebugId(baseID + ".closeButton");
        createReviewButton.ensureDebugId(baseID + ".createReviewButton");
    }

    @UiHandler("closeButton")
    void onCloseButtonClick(ClickEvent event) {
        hide();
    }

    @UiHandler("createReviewButton")
    void onCreateReviewButtonClick(ClickEvent event) {
        if (validate()) {
            // Disabling stops a second click from starting a duplicate copy while the request is
            // pending. It is re-enabled only on failure, because success hides the dialog.
            createReviewButton.setEnabled(false);

            // Arguments must follow doCopyReview's parameter order: source review id, creator,
            // title, the five checkbox flags in this order, then a flag that is always passed as
            // true.
            api.doCopyReview(this.context.getModel().getReviewId(),
                    creatorId,
                    titleTextBox.getText(),
                    participantsCheckBox(),
                    customFieldsCheckBox(),
                    participantCustomFieldsCheckBox(),
                    materialsCheckBox(),
                    remoteSystemLinksCheckBox(),
                    true,
                    this.context.refreshAfter(new AsyncCallback<Integer>() {
                        @Override
                        public void onFailure(Throwable caught) {
                            // The dialog stays open, so the user can keep the entered title and
                            // options and retry.
                            PopupErrorHandler.popupError("copy Review Error",
                                    "Unexpected error while copying Review",
                                    caught);
                            createReviewButton.setEnabled(true);
                        }

                        @Override
                        public void onSuccess(Integer reviewId) {
                            // reviewId is the id the server returns for the new review; the dialog
                            // is hidden before navigating to that review's summary place.
                            hide();
                            placeController.goTo(new ReviewSummaryPlace(reviewId));
                        }
                    })
            );
        }
    }

}
