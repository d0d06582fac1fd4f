/*
 * Next-steps view contract: the shared next-steps operations plus showing or hiding the view.
 */
package com.welvitro.ccollab.webclient.reviewsummary.nextsteps;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.INextStepsViewCommon;

public interface INextStepsView extends INextStepsViewCommon {

  void setVisible(boolean visible);
}
