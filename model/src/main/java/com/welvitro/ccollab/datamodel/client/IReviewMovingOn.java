package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

/**
 * The phase of a review and what the current user can do to move it on.
 */
public interface IReviewMovingOn
{
	IReviewSummary getReviewSummary();

	Phase getPhase();

	/** The review's name for the author role. */
	String getAuthorRoleName();

	boolean isNeedsSignatures();

	/** The text of the button that approves the review. */
	String getApproveText();

	void addMovingOnListener(IReviewMovingOnListener listener);

	void removeMovingOnListener(IReviewMovingOnListener listener);
}
