/*
 * Base presenter for a next-steps sub-panel: it attaches itself to its INextStepsSubView on start,
 * detaches on stop, and holds the refresh context that subclasses and hasMaterials read the review
 * model from. The move-on reason goes straight through to the view.
 */
package com.welvitro.ccollab.webclient.reviewsummary.nextsteps;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

public abstract class AbstractNextStepsSubActivity extends AbstractActivity {

  private INextStepsSubView view;
  protected final IModelRefreshContext<? extends IUnversionedReviewSummary> context;

  public AbstractNextStepsSubActivity(INextStepsSubView view,
          IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
    this.view = view;
    this.context = context;
  }

  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    view.setActivity(this);
  }
  
  @Override
  public void onStop() {
    // make sure the view doesn't keep the presenter alive
    view.setActivity(null);
  }
  
  public void setWhyNotAllowedToMoveOn(String whyNot, String fieldErrorsMessage) {
    view.setWhyNotAllowedToMoveOn(whyNot, fieldErrorsMessage);
  }
  
  /**
   * True when the review model has at least one materials entry; the view checks it before
   * beginning a review to decide whether to ask for confirmation first.
   */
  boolean hasMaterials() {
    return context.getModel().getMaterials().size() > 0;
  }
}
