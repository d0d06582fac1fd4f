/*
 * Gives a listener to a review's phase state with empty handlers to subclass, and a static init
 * that replays the current phase, explanation, signature need and status, and the why-not reasons
 * to a new listener.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

/**
 * A listener to the phase of a review that ignores everything; subclasses handle what they need.
 */
public class ReviewMovingOnAdapter implements IReviewMovingOnListener
{
	/** Tells the listener of the review's phase and of what the user can do now, for every activity. */
	public static void init(IReviewMovingOn movingOn, IReviewMovingOnListener listener)
	{
		listener.phaseChanged(movingOn, movingOn.getPhase());
		listener.explanationChanged(movingOn, movingOn.getExplanation());
		listener.needSignaturesChanged(movingOn, movingOn.isNeedsSignatures());
		listener.signatureStatusChanged(movingOn, movingOn.getSignatureStatus());
		listener.whyNotAllowedToAnnotateChanged(movingOn, movingOn.getWhyNotAllowedToAnnotate());
		// Finish and wait reasons are kept per activity type, so both events fire for every
		// ActivityType constant: with n constants that is 2n calls after the five above, and a new
		// constant is covered without changing this loop.
		for (ActivityType activityType : ActivityType.values())
		{
			listener.whyNotAllowedToFinishChanged(movingOn, activityType, movingOn.getWhyNotAllowedToFinish(activityType));
			listener.whyNotAllowedToWaitChanged(movingOn, activityType, movingOn.getWhyNotAllowedToWait(activityType));
		}
	}

	@Override
	public void phaseChanged(IReviewMovingOn movingOn, Phase phase)
	{
	}

	@Override
	public void explanationChanged(IReviewMovingOn movingOn, String explanation)
	{
	}

	@Override
	public void needSignaturesChanged(IReviewMovingOn movingOn, boolean needsSignatures)
	{
	}

	@Override
	public void signatureStatusChanged(IReviewMovingOn movingOn, SignatureStatus status)
	{
	}

	@Override
	public void whyNotAllowedToAnnotateChanged(IReviewMovingOn movingOn, String whyNotAllowedToAnnotate)
	{
	}

	/**
	 * Called once per activity type; a handler must look at activityType to know which reason
	 * changed.
	 */
	@Override
	public void whyNotAllowedToFinishChanged(IReviewMovingOn movingOn, ActivityType activityType, String whyNotAllowedToFinish)
	{
	}

	@Override
	public void whyNotAllowedToWaitChanged(IReviewMovingOn movingOn, ActivityType activityType, String whyNotAllowedToWait)
	{
	}
}
