/*
 * Drives the review-template list box. Options are fetched from the server for the review's
 * current group, each change to a different template needs a confirm dialog, and a successful save
 * reloads the whole page. inputValueChanged intercepts the base change handling and passes it on
 * through confirmSave only after the user confirms, while cancelSave restores the model value.
 * Subclasses supply showBlockingSaveProgress and hideBlockingSaveProgress, which surround the
 * remote setReviewTemplate call. The handler registration made in start is removed and cleared in
 * onStop, so each onStop must follow a start.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackWrapper;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.async.SuccessRunnable;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;

import java.util.ArrayList;
import java.util.Collection;

abstract class TemplateFieldActivity extends FieldActivity<IReviewTemplate> {
    private final IFieldView<? extends IsCustomValueListBox<IReviewTemplate>> view;
    /**
     * Set in start and set back to null in onStop; a second onStop without a start in between
     * would call removeHandler on null.
     */
    private HandlerRegistration handlerRegistration;

    public TemplateFieldActivity(IFieldView<? extends IsCustomValueListBox<IReviewTemplate>> view, ITimerFactory timerFactory, IUnversionedClientApiAsync api,
        IErrorHandler errorHandler, IHtmlLinkifier linkifier) {
        super(view, timerFactory, api, errorHandler, linkifier);
        this.view = view;
    }

    @Override
    public void start(EventBus eventBus, final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        super.start(eventBus, context);

        // Options come from a SuccessRunnable rather than a fixed list, so the list box decides
        // when to run it, and each run sends a fresh getTemplateList request.
        handlerRegistration = view.getInput().setAcceptableValues(new SuccessRunnable<Collection<IReviewTemplate>>() {
            @Override
            public void run(final SuccessCallback<Collection<IReviewTemplate>> callback) {
                // The group GUID and review ID are read when the runnable runs, not at start. The
                // result callback is wrapped first for default error handling and then by
                // context.ifActive.
                api.getTemplateList(context.getModel().getGeneralInfo().getGroup().getGuid(), context.getModel().getReviewId(),
                    context.ifActive(errorHandler.defaultError(new SuccessCallback<ArrayList<IReviewTemplate>>() {
                        @Override
                        public void onSuccess(ArrayList<IReviewTemplate> result) {
                            callback.onSuccess(result);
                        }
                    })));
            }
        });

        // Editing is turned off once the review's phase is terminal.
        view.setEditable(!context.getModel().getMovingOn().getPhase().isTerminal());
    }

    @Override
    protected void inputValueChanged(final boolean saveImmediately) {
        // Selecting the template the model already holds does nothing and opens no dialog; equals
        // is called on the input value, so the input must not be null here.
        if (!view.getInput().getValue().equals(getModelValue())) {
            ConfirmDialog confirmPopup = new ConfirmDialog("Confirm Review Template Change",
                "Please confirm that you would like to change the template on this review.", "Confirm", "Cancel") {
                @Override
                protected void performOk() {
                    super.performOk();
                    confirmSave(saveImmediately);
                }

                @Override
                protected void performCancel() {
                    super.performCancel();
                    cancelSave();
                }
            };
            // The dialog is centered and this method returns at once; saving continues only from
            // performOk, and cancelling from performCancel.
            confirmPopup.center();
        }
    }

    private void confirmSave(boolean saveImmediately) {
        // Calls the base implementation directly, skipping this class's override, so a confirmed
        // change takes the normal save path without asking again.
        super.inputValueChanged(saveImmediately);
    }

    private void cancelSave() {
        // Puts the model's template back into the input, discarding the user's choice.
        view.getInput().setValue(getModelValue());
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        super.onStop(context);
        handlerRegistration.removeHandler();
        handlerRegistration = null;
    }

    @Override
    protected void save(IReviewTemplate value, AsyncCallback<Void> callback) {
        // On success the page is reloaded; on failure the old value is restored and the progress hidden.
        callback = new AsyncCallbackWrapper<Void>(callback) {
            @Override
            public void onSuccess(Void result) {
                // On success the page is reloaded before the wrapped callback's own success
                // handling runs.
                WebClientUtils.reloadBrowser();
                super.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable caught) {
                // On failure the wrapped callback reports the error first, then the input is reset
                // to the model template and the progress is removed.
                super.onFailure(caught);
                cancelSave();
                hideBlockingSaveProgress();
            }
        };
        // Progress is shown before the request is sent, so it covers the whole round trip.
        this.showBlockingSaveProgress();

        // Only the template's ID is sent, not the template object.
        api.setReviewTemplate(context.getModel().getReviewId(), value.getId(), callback);
    }

    @Override
    protected IReviewTemplate getModelValue() {
        return context.getModel().getGeneralInfo().getTemplate();
    }

    @Override
    protected String getWhyNotValid(IReviewTemplate value) {
        // Only an assertion guards against null; with assertions disabled, a null value passes as
        // valid.
        assert value != null;
        return null;
    }

    @Override
    protected String render(IReviewTemplate value) {
        return value.getName();
    }

    @Override
    protected boolean showRevertButton() {
        // Tells the base class not to offer a revert button for this field.
        return false;
    }

    abstract void showBlockingSaveProgress();

    abstract void hideBlockingSaveProgress();
}
