/*
 * Binds the review title text field to the model's title. start subscribes to title changes so the
 * base FieldActivity can refresh the field, save sends the new title to the server, and
 * getWhyNotValid rejects missing, blank or overlong titles. onStop unsubscribes the same listener.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;

class TitleFieldActivity extends FieldActivity<String> {
    /**
     * Only titleChanged is overridden, so only title updates make the base class reread
     * getModelValue.
     */
    private final IReviewGeneralInfoListener listener = new ReviewGeneralInfoAdapter() {
        @Override
        public void titleChanged(IReviewGeneralInfo model, String newTitle) {
            modelValueChanged();
        }
    };

    public TitleFieldActivity(IFieldView<? extends HasValue<String>> view, ITimerFactory timerFactory, IUnversionedClientApiAsync api, IErrorHandler errorHandler,
        IHtmlLinkifier linkifier) {
        super(view, timerFactory, api, errorHandler, linkifier);
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.start(eventBus, refreshContext);
        IReviewGeneralInfo model = refreshContext.getModel().getGeneralInfo();
        model.addReviewGeneralInfoListener(listener);
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.onStop(refreshContext);
        refreshContext.getModel().getGeneralInfo().removeReviewGeneralInfoListener(listener);
    }

    @Override
    protected void save(String value, AsyncCallback<Void> callback) {
        // The untrimmed value is what gets saved; trimming is used only for validation.
        api.setReviewTitle(context.getModel().getReviewId(), value, callback);

    }

    @Override
    protected String getModelValue() {
        return context.getModel().getGeneralInfo().getTitle();
    }

    @Override
    protected String getWhyNotValid(String value) {
        // Null and empty are caught first, so the trim below never receives null.
        if (Strings.isNullOrEmpty(value)) {
            return "Review title is required";
        }
        // The remaining checks use the trimmed text; for example, three spaces pass the first
        // check but trim to length 0 and are rejected as blank.
        String trimmed = value.trim();
        if (trimmed.length() == 0) {
            return "Review title must not be blank";
        }
        // A trimmed length of exactly 255 is accepted and 256 is rejected; leading and trailing
        // spaces do not count, so 255 letters with a space on each side pass.
        if (trimmed.length() > 255) {
            return "Review title must be less than 255 characters";
        }
        return null;
    }

    @Override
    protected String render(String value) {
        // The title is shown unchanged.
        return value;
    }
}
