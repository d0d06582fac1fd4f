/*
 * View contract for the approved next-steps state: an IReviewedView that can also show a
 * notification text.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.approved;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.IReviewedView;

public interface IApprovedViewCommon extends IReviewedView {

    void setNotificationText(String text);
}
