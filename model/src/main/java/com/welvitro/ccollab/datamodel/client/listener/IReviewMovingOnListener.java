/*
 * Declares callbacks for changes to a review's phase, explanation, need for signatures and
 * signature status, and to its reasons against annotating, finishing or waiting. The finish and
 * wait callbacks also pass an ActivityType, so one listener hears a separate reason for each
 * activity.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

/**
 * Told of changes to the phase of a review and to what the current user can do to move it on.
 */
public interface IReviewMovingOnListener
{
	void phaseChanged(IReviewMovingOn movingOn, Phase phase);

	void explanationChanged(IReviewMovingOn movingOn, String explanation);

	void needSignaturesChanged(IReviewMovingOn movingOn, boolean needsSignatures);

	void signatureStatusChanged(IReviewMovingOn movingOn, SignatureStatus status);

	void whyNotAllowedToAnnotateChanged(IReviewMovingOn movingOn, String whyNotAllowedToAnnotate);

	void whyNotAllowedToFinishChanged(IReviewMovingOn movingOn, ActivityType activityType, String whyNotAllowedToFinish);

	void whyNotAllowedToWaitChanged(IReviewMovingOn movingOn, ActivityType activityType, String whyNotAllowedToWait);
}
