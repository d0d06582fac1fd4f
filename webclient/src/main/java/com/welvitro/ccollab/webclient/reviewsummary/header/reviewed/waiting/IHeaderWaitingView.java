/*
 * Adds nothing to IWaitingViewCommon; it gives HeaderWaitingActivity its own injectable view type.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.reviewed.waiting;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed.waiting.IWaitingViewCommon;

public interface IHeaderWaitingView extends IWaitingViewCommon {
}
