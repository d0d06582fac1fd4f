/*
 * Presenter for the author's rework step. start puts the view in the panel and links the view to
 * this activity. The view's request-verification click comes back through requestVerification,
 * which asks the server to finish the review phase for the current model's review. onStop clears
 * the presenter link that start set.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.rework;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.async.AsyncCallbackBridge;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.AbstractNextStepsSubActivity;

public class ReworkActivityCommon extends AbstractNextStepsSubActivity {

    private final IReworkViewCommon view;
    private final IUnversionedClientApiAsync api;
    private final IErrorHandler errorHandler;
    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IModelRefreshContext<? extends IUnversionedReviewSummary> context;

    public ReworkActivityCommon(IReworkViewCommon view,
            IUnversionedClientSystemGlobals systemGlobals, IUnversionedClientApiAsync api,
            IErrorHandler errorHandler,
            IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
        super(view, context);
        this.view = view;
        this.api = api;
        this.errorHandler = errorHandler;
        this.systemGlobals = systemGlobals;
        this.context = context;
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        super.start(panel, eventBus);
        // The view gets its presenter before it is put in the panel, because its click handler
        // calls back into the presenter.
        view.setPresenter(this);
        panel.setWidget(view);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This undoes the link made in start, so the two calls must stay paired.
        view.setPresenter(null);
    }

    void requestVerification(SpinnerCallback callback) {
        // The call sends the review id and a null second argument; the view's spinner callback is
        // bridged to an AsyncCallback and then wrapped by context.refreshAfter.
        api.finishReviewPhase(context.getModel().getReviewId(), null, context.refreshAfter(AsyncCallbackBridge.create(callback)));
    }
}
