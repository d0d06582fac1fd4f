/*
 * Contract for the planning view: it receives its presenter and the reason annotating is not
 * allowed.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.planning;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.INextStepsSubView;

public interface IPlanningViewCommon extends INextStepsSubView, IsWidget, IHasDebugName {
	/**
	 * PlanningActivityCommon sets this on start and clears it with null on stop.
	 */
	void setPresenter(PlanningActivityCommon presenter);

	void setWhyNotAllowedToAnnotate(String whyNotAllowedToAnnotate);
}
