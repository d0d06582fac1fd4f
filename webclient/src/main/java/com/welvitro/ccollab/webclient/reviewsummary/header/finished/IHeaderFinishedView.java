/*
 * Header-specific view type that adds nothing to the common finished-view contract.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.finished;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.finished.IFinishedViewCommon;

public interface IHeaderFinishedView extends IFinishedViewCommon {
}
