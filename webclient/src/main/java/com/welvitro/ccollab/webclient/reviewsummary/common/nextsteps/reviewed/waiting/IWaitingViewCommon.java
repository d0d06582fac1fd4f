/*
 * View contract for the waiting next-steps state: it re-declares two IReviewedView setters and
 * adds a way to read the approve button's current text.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.waiting;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.IReviewedView;

public interface IWaitingViewCommon extends IReviewedView {

    @Override
    void setApproveEnabled(String errorMessageField);

    @Override
    void setApproveLabel(String text);

    String getApproveButtonText();
}
