/*
 * View contract for the rework state seen by non-authors; it adds setters for the author and
 * defect label texts to IReviewedView.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reworknonauthor;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.IReviewedView;

public interface IReworkNonAuthorViewCommon extends IReviewedView {

    void setAuthorLabelText(String text);

    void setDefectsLabelText(String text);
}
