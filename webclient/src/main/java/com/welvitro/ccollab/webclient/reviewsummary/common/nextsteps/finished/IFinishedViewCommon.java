/*
 * View contract for the finished step: a widget with a debug name that takes its presenter and
 * toggles the dismiss-review button.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.finished;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;

public interface IFinishedViewCommon extends IsWidget, IHasDebugName {

	public abstract void setPresenter(AbstractFinishedActivity presenter);

	public abstract void setDismissReviewButtonEnabled(boolean b);

}
