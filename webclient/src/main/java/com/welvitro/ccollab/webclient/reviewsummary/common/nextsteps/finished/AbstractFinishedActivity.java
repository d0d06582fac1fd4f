/*
 * Base activity for the finished step whose subclasses must implement dismissReview.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.finished;

import com.google.gwt.activity.shared.AbstractActivity;

public abstract class AbstractFinishedActivity extends AbstractActivity {
	public abstract void dismissReview();
}
