/*
 * Base widget for a next-steps sub-panel that turns the presenter's move-on reason into an enabled
 * or disabled state and drives the begin-review action. beginReview asks the presenter whether the
 * review has materials. With none, it shows a confirmation dialog and only continues on Confirm;
 * otherwise it continues at once. Either way the work goes to the presenter with a SpinnerCallback
 * built from the caller's SpinnerBuilder.
 */
package com.welvitro.ccollab.webclient.reviewsummary.nextsteps;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Composite;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.spinner.SpinnerBuilder;
import com.welvitro.ccollab.webclient.common.spinner.callback.SpinnerCallback;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.annotating.AnnotatingActivityCommon;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.planning.PlanningActivityCommon;

public abstract class AbstractNextStepsSubView extends Composite implements INextStepsSubView  {

  private AbstractNextStepsSubActivity activity;

  public AbstractNextStepsSubView() {
  }

  @Override
  public void setWhyNotAllowedToMoveOn(String whyNot, String fieldErrorsMessage) {
    // A null or empty reason means moving on is allowed: null gives setMoveOnEnabled(true, "",
    // message), while a non-empty reason gives false with that same reason.
    setMoveOnEnabled(Strings.isNullOrEmpty(whyNot), Strings.nullToEmpty(whyNot), fieldErrorsMessage);
  }
  
  @Override
  public void setActivity(AbstractNextStepsSubActivity activity) {
    this.activity = activity;
  }
  
  protected abstract void setMoveOnEnabled(boolean enabled, String whyNot, String fieldErrorsMessage);

  public void beginReview(final String phase, final AbstractNextStepsSubActivity presenter,
          final SpinnerBuilder spinnerBuilder) {
    if (!presenter.hasMaterials()) {
      ConfirmDialog confirmPopup = new ConfirmDialog("Confirm Begin Review With No Material",
              "The review has entered the " + phase + " phase. No materials have been attached. Are you sure you would like to proceed?",
              "Confirm", "Cancel") {
        @Override
        protected void performOk() {
          super.performOk();
          beginReview(presenter, new SpinnerCallback(spinnerBuilder, "Begin the review"));
        }
        @Override
        protected void performCancel() {
          // Cancel re-enables the spinner's element directly, since this path creates no
          // SpinnerCallback to finish the spinner.
          spinnerBuilder.getOriginalElement();
          spinnerBuilder.enableElement();
          super.performCancel();
        }
      };
      confirmPopup.center();
    } else {
      beginReview(presenter, new SpinnerCallback(spinnerBuilder, "Begin the review with materials"));
    }
  }

  private void beginReview(AbstractNextStepsSubActivity presenter, SpinnerCallback callback) {
    // Dispatches on the presenter's runtime type; a presenter that is neither a
    // PlanningActivityCommon nor an AnnotatingActivityCommon gets no call, and the callback is
    // never invoked.
    if (presenter instanceof PlanningActivityCommon) {
      ((PlanningActivityCommon) presenter).beginReview(callback);
    }
    else if (presenter instanceof AnnotatingActivityCommon)
    {
      ((AnnotatingActivityCommon) presenter).beginReview(callback);
    } 
  }
}
