/*
 * View contract for the annotating step: a next-steps sub-view and widget that takes its
 * presenter, or null to detach it.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.annotating;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.INextStepsSubView;

public interface IAnnotatingViewCommon extends INextStepsSubView, IsWidget {

	public void setPresenter(AnnotatingActivityCommon annotatingActivityCommon);

}
