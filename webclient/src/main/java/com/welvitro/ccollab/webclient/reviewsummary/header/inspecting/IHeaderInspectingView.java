/*
 * Header-specific view type that adds nothing to the common inspecting-view contract.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.inspecting;

import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.inspecting.IInspectingViewCommon;

public interface IHeaderInspectingView extends IInspectingViewCommon {
}
