/*
 * Drives the header area of a review that is in the approved part of its reviewed phase. On start,
 * it hands a listener to AbstractReviewedActivity. When the reason why the review may not finish
 * changes, that listener refreshes the activity status and, if the model has approve text, pushes
 * that text to the view as a notification. changeCondition asks the server to finish the review
 * phase for the chosen activity type and passes a refresh-context callback. approve does nothing
 * here.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.approved;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.AbstractReviewedActivity;

public class HeaderApprovedActivity extends AbstractReviewedActivity {

  /**
   * Kept with its own interface type so that the listener can call setNotificationText on it.
   */
  private final IHeaderApprovedView view;

  public interface HeaderApprovedActivityFactory {
    HeaderApprovedActivity create(IModelRefreshContext<? extends IUnversionedReviewSummary> context);
  }

  /**
   * Overrides only whyNotAllowedToFinishChanged; ReviewMovingOnAdapter handles every other
   * moving-on event.
   */
  private final IReviewMovingOnListener approveStatesListener = new ReviewMovingOnAdapter() {
    @Override
    public void whyNotAllowedToFinishChanged(IReviewMovingOn reviewMovingOn,
                                             ActivityType activityType,
                                             String whyNotAllowedToFinish) {
      updateActivityStatus(reviewMovingOn, activityType, whyNotAllowedToFinish);

      // A null or empty approve text leaves the current notification as it is instead of clearing
      // it.
      if (!Strings.isNullOrEmpty(reviewMovingOn.getApproveText())) {
        view.setNotificationText(reviewMovingOn.getApproveText());
      }
    }
  };

  @Inject
  public HeaderApprovedActivity(final IHeaderApprovedView view, final IUnversionedClientSystemGlobals systemGlobals,
                                final IUnversionedClientApiAsync api,
                                final IErrorHandler callbackFactory,
                                final PlaceController placeController,
                                @Assisted final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
    super(view, systemGlobals, api, callbackFactory, placeController, context);
    this.view = view;
  }

  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    super.start(panel, eventBus, approveStatesListener);
  }

  @Override
  public void changeCondition(ActivityTypeSpec activityTypeSpec) {
    // The reply goes through context.refreshAfter, wrapped around the default error callback,
    // which ties the server result to this review's refresh context.
    api.finishReviewPhase(model.getReviewSummary().getReviewId(), activityTypeSpec,
                          context.refreshAfter(errorHandler.<Integer>defaultError()));
  }

  @Override
  public void approve() {
  }
}
