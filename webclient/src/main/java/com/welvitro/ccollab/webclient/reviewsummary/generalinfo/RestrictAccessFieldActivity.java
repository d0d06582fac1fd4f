/*
 * Binds the review-access list box to the review's access setting. When the system globals allow
 * restricting access, it fills the box with the sorted allowed options, listens for access changes
 * in the model and saves a picked value through the remote API. Otherwise it only hides the field.
 * The inherited FieldActivity runs the cycle: start wires everything up, the listener calls
 * modelValueChanged, save and getModelValue supply the remote write and the current value, and
 * onStop detaches the listener.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.FieldActivity;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;

import java.util.Collections;
import java.util.List;

public class RestrictAccessFieldActivity extends FieldActivity<ReviewAccess> {
    private final IFieldView<? extends IsCustomValueListBox<ReviewAccess>> view;
    private final IUnversionedClientSystemGlobals systemGlobals;

    /**
     * Only reviewAccessChanged is overridden, so only access changes make the base class refresh
     * the field from getModelValue.
     */
    private final IReviewGeneralInfoListener listener = new ReviewGeneralInfoAdapter() {
        @Override
        public void reviewAccessChanged(IReviewGeneralInfo model, ReviewAccess reviewAccess) {
            modelValueChanged();
        }
    };

    public RestrictAccessFieldActivity(IFieldView<? extends IsCustomValueListBox<ReviewAccess>> view, ITimerFactory timerFactory, IUnversionedClientSystemGlobals globals,
        IUnversionedClientApiAsync api, IErrorHandler errorHandler, IHtmlLinkifier linkifier) {
        super(view, timerFactory, api, errorHandler, linkifier);
        this.view = view;
        systemGlobals = globals;
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.start(eventBus, refreshContext);

        // When restriction is off, the field is hidden and start returns before the listener is
        // added or the options are set, so the model is not observed.
        if (!systemGlobals.isReviewAccessRestrictable()) {
            view.setVisible(false);
            return;
        }
        else {
            view.setVisible(true);
        }

        refreshContext.getModel().getGeneralInfo().addReviewGeneralInfoListener(listener);

        // Copies the allowed options into a new list before sorting, so the collection held by the
        // globals is not reordered; the sort uses ReviewAccess's natural ordering.
        List<ReviewAccess> reviewAccessOptions = Lists.newArrayList(systemGlobals.getAllowedReviewSpecificAccess());
        Collections.sort(reviewAccessOptions);
        view.getInput().setAcceptableValues(reviewAccessOptions);
        // With one option or none, the box is disabled because there is nothing to choose; for
        // example, a single allowed value is shown but cannot be changed.
        view.getInput().setEnabled(reviewAccessOptions.size() > 1);
    }

    @Override
    public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> refreshContext) {
        super.onStop(refreshContext);
        // Removes the same listener instance that start added, so the model keeps no reference to
        // this activity once it stops.
        refreshContext.getModel().getGeneralInfo().removeReviewGeneralInfoListener(listener);
    }

    @Override
    protected void save(ReviewAccess value, AsyncCallback<Void> callback) {
        // Writes the chosen access for the current review; the base class supplies the callback
        // that handles the outcome.
        api.setReviewAccess(context.getModel().getReviewId(), value, callback);

    }

    @Override
    protected ReviewAccess getModelValue() {
        return context.getModel().getGeneralInfo().getReviewAccess();
    }

    @Override
    protected String getWhyNotValid(ReviewAccess value) {
        // Any offered access value is accepted, so no validation message is ever produced.
        return null;
    }

    @Override
    protected String render(ReviewAccess value) {
        // The read-only text is the value's display name.
        return value.getDisplayName();
    }
}
