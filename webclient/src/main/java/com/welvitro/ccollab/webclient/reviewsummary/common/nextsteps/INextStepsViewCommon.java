/*
 * Contract for a next-steps view that holds one child widget, can show an empty state and takes
 * its presenter.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps;

import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;

public interface INextStepsViewCommon extends AcceptsOneWidget, IsWidget {
    void setPresenter(NextStepsActivityCommon presenter);

    void setEmptyWidget();
}
