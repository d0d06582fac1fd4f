/*
 * Header sign-off view contract; identical to the shared sign-off view.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.signoff;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.signoff.ISignOffViewCommon;

public interface IHeaderSignOffView extends ISignOffViewCommon {
}
