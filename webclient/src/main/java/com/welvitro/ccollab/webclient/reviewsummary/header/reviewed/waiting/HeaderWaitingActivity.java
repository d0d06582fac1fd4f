/*
 * Drives the header area while a review waits on other activities before it can finish. Its
 * listener, registered through the base start, copies the model's explanation and approve text
 * into the view and updates the activity status when the wait conditions change. It enables or
 * disables the approve button only for finish changes that concern ActivityType.Any.
 * changeCondition asks the server to wait on the chosen activity type, approve asks it to finish
 * the review phase, and both calls pass a refresh-context callback.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting;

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
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.waiting.IWaitingViewCommon;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.ApproveButtonTexts;

public class HeaderWaitingActivity extends AbstractReviewedActivity {
  public interface HeaderWaitingActivityFactory {
    HeaderWaitingActivity create(IModelRefreshContext<? extends IUnversionedReviewSummary> context);
  }

  private final IReviewMovingOnListener waitStatesListener = new ReviewMovingOnAdapter() {

    @Override
    public void explanationChanged(IReviewMovingOn movingOn, String text) {
      view.setApproveLabel(text);
      // hasOpenDefects picks the button's icon style: open defects select the rework style, and no
      // defects select the complete style.
      view.setApproveButtonText(movingOn.getApproveText(), movingOn.getReviewSummary().hasOpenDefects());
    }

    @Override
    public void whyNotAllowedToWaitChanged(IReviewMovingOn reviewMovingOn, ActivityType activityToChange, String text) {
      updateActivityStatus(reviewMovingOn, activityToChange, text);
    }

    @Override
    public void whyNotAllowedToFinishChanged(IReviewMovingOn reviewMovingOn, ActivityType activityToChange, String text) {
      //we can change approve button status only if final waiting state was changed
      if (ActivityType.Any == activityToChange) {
        view.setApproveEnabled(text);
      }
    }
  };

  @Inject
  public HeaderWaitingActivity(IHeaderWaitingView view, IUnversionedClientSystemGlobals systemGlobals, IUnversionedClientApiAsync api, IErrorHandler callbackFactory,
                               PlaceController placeController,
                               @Assisted IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
    super(view, systemGlobals, api, callbackFactory, placeController, context);
  }

  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    super.start(panel, eventBus, waitStatesListener);
  }

  @Override
  public void changeCondition(ActivityTypeSpec activityTypeSpec) {
    api.waitReview(model.getReviewSummary().getReviewId(), activityTypeSpec, context.<Integer>refreshAfter(errorHandler.<Integer>defaultError()));
    // The title is reset as soon as the request is sent, without waiting for the server reply.
    view.resetChangeActivityButtonTitle();
  }

  @Override
  public void approve() {
    // A null activity type spec finishes the phase without naming an activity. The review id comes
    // from the refresh context's model, not from the base model that changeCondition uses.
    api.finishReviewPhase(context.getModel().getReviewId(), null, context.<Integer>refreshAfter(errorHandler.<Integer>defaultError()));
  }

  @Override
  public void setWhyNotAllowedToMoveOn(String text, String fieldErrorsMessage) {
    // The instanceof check guards the cast; a view that is not an IWaitingViewCommon keeps its
    // approve button as it is.
    if (view instanceof IWaitingViewCommon) {
      IWaitingViewCommon waitingViewCommon = (IWaitingViewCommon)view;
      // While the button shows the send-to-rework text, this path leaves its enabled state alone.
      // Otherwise, with HeaderWaitingViewImpl, a null or empty reason enables the button and any
      // other text disables it.
      if (!ApproveButtonTexts.SEND_TO_REWORK_BUTTON_TEXT.equalsName(waitingViewCommon.getApproveButtonText())) {
        view.setApproveEnabled(text);
      }
    }
  }
}
