/*
 * Widget contract for the author's rework next-steps view, which is given its ReworkActivityCommon
 * presenter while that activity runs.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.rework;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.INextStepsSubView;

public interface IReworkViewCommon extends INextStepsSubView, IsWidget, IHasDebugName {

    void setPresenter(ReworkActivityCommon presenter);
}
