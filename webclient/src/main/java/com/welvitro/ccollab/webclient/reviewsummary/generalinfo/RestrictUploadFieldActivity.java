/*
 * Binds a boolean upload-restriction field to the review's setting, and hides the field when the
 * system globals do not allow restricting uploads. It follows the FieldActivity cycle: start shows
 * the field and subscribes to upload-restriction changes, save writes through the remote API,
 * getModelValue reads the model, and render turns the flag into Yes or No. onStop unsubscribes the
 * listener.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;

class RestrictUploadFieldActivity extends FieldActivity<Boolean> {
    private final IFieldView<? extends HasValue<Boolean>> view;
    private final IUnversionedClientSystemGlobals systemGlobals;

    /**
     * Only restrictUploadChanged is overridden, so only this flag makes the base class reread the
     * model value.
     */
    private final IReviewGeneralInfoListener listener = new ReviewGeneralInfoAdapter() {
        @Override
        public void restrictUploadChanged(IReviewGeneralInfo model, boolean newValue) {
            modelValueChanged();
        }
    };

    public RestrictUploadFieldActivity(IFieldView<? extends HasValue<Boolean>> view, ITimerFactory timerFactory, IUnversionedClientSystemGlobals globals,
        IUnversionedClientApiAsync api, IErrorHandler errorHandler, IHtmlLinkifier linkifier) {
        super(view, timerFactory, api, errorHandler, linkifier);
        this.view = view;
        systemGlobals = globals;
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.start(eventBus, refreshContext);

        // When uploads cannot be restricted, start hides the field and returns before subscribing,
        // so model changes are not tracked.
        if (!systemGlobals.isReviewUploadRestrictable()) {
            view.setVisible(false);
            return;
        }
        else {
            view.setVisible(true);
        }

        refreshContext.getModel().getGeneralInfo().addReviewGeneralInfoListener(listener);
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.onStop(refreshContext);
        // Detaches the listener instance added in start.
        refreshContext.getModel().getGeneralInfo().removeReviewGeneralInfoListener(listener);
    }

    @Override
    protected void save(Boolean value, AsyncCallback<Void> callback) {
        // Persists the flag for the current review; context is the refresh context the base start
        // stores.
        api.setReviewRestrictUpload(context.getModel().getReviewId(), value, callback);

    }

    @Override
    protected Boolean getModelValue() {
        return context.getModel().getGeneralInfo().isUploadRestricted();
    }

    @Override
    protected String getWhyNotValid(Boolean value) {
        // Both true and false are valid, so there is never a validation message.
        return null;
    }

    @Override
    protected String render(Boolean value) {
        // The value must be non-null, because the ternary unboxes it.
        return value ? "Yes" : "No";
    }
}
