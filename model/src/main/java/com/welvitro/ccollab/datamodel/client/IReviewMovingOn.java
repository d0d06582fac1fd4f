/*
 * Read-only view of where a review stands in its lifecycle: its Phase and signature status, the
 * author role's name and whether the current user holds it, and the approve text and explanation
 * shown to that user. Checks for each activity type say why finishing or waiting is not allowed,
 * and listeners follow changes.
 */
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

	/** True when the current user is the review's author. */
	boolean isAuthorRole();

	boolean isNeedsSignatures();

	/** The text of the button that approves the review. */
	String getApproveText();

	/** Explains the phase and what the current user can do in it. */
	String getExplanation();

	/** The signature status of the review. */
	SignatureStatus getSignatureStatus();

	/**
	 * Reason, as text, why the current user may not annotate the review's files.
	 */
	String getWhyNotAllowedToAnnotate();

	/** Why the current user may not finish and wait for the given activity, or null when they may. */
	String getWhyNotAllowedToFinish(ActivityType activityType);

	/** Why the current user may not go on waiting for the given activity, or null when they may. */
	String getWhyNotAllowedToWait(ActivityType activityType);

	void addMovingOnListener(IReviewMovingOnListener listener);

	void removeMovingOnListener(IReviewMovingOnListener listener);
}
