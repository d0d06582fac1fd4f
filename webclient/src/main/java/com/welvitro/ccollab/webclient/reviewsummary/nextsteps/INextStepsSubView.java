/*
 * Lets a presenter show why moving on is blocked, and attach or detach itself.
 */
package com.welvitro.ccollab.webclient.reviewsummary.nextsteps;

public interface INextStepsSubView {

  void setWhyNotAllowedToMoveOn(String whyNot, String fieldErrorsMessage);

  void setActivity(AbstractNextStepsSubActivity activity);

}
