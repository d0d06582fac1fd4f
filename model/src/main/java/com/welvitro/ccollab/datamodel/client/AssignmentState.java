/*
 * Each state carries a long description and a short one. Only the waiting states also carry the
 * ActivityType that ends the wait, and isWaiting is derived from that value alone. The description
 * getters adjust the stored text in two cases: a completed review turns REWORKED into FINISHED's
 * text, and WAITING_FOR_AUTHOR builds its text from the role name.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Where a participant stands in a review: working on it, waiting for something to happen,
 * finished, sent back to rework, or done because the review is completed.
 */
public enum AssignmentState
{
	/** Working on the review. */
	ACTIVE("Active", "Active", null),
	/** Finished for now; needed again when anything happens in the review. */
	WAITING_FOR_ANY_ACTIVITY("Waiting for any activity", "Waiting", ActivityType.Any),
	/** Finished for now; needed again when the author acts. */
	WAITING_FOR_AUTHOR(null, "Waiting", ActivityType.Author),
	/** Finished for now; needed again when the files change. */
	WAITING_FOR_FILE_CHANGES("Waiting for file changes", "Waiting", ActivityType.File),
	/** Finished for now; needed again when another participant pokes them. */
	WAITING_FOR_POKE("Waiting to be poked", "Waiting", ActivityType.Poke),
	/** Finished and approved the review. */
	FINISHED("Approved", "Approved", null),
	/** Approved by an automated workflow. */
	APPROVED_BY_WORKFLOW("Approved by workflow", "Approved by workflow", null),
	/** Made to approve by an automated workflow. */
	FORCED_APPROVED_BY_WORKFLOW("Forced to approve by workflow", "Forced to approve by workflow", null),
	/** Finished and sent the review back to rework. */
	REWORKED("Sent to rework", "Rework", null),
	/** The review is completed. */
	COMPLETED("Completed", "Completed", null);

	/**
	 * Null for WAITING_FOR_AUTHOR, whose text getDescription builds instead.
	 */
	private final String description;
	private final String shortDescription;
	/**
	 * Set only for the four waiting states; the others pass null.
	 */
	private final ActivityType activityType;

	private AssignmentState(String description, String shortDescription, ActivityType activityType)
	{
		this.description = description;
		this.shortDescription = shortDescription;
		this.activityType = activityType;
	}

	/**
	 * The state as a sentence, using the review's name for the author role. Once the review is
	 * completed, a participant who sent it to rework counts as having approved it.
	 */
	public String getDescription(String authorRoleName, boolean isReviewCompleted)
	{
		// Example: REWORKED with isReviewCompleted true gives "Approved", and with false gives
		// "Sent to rework".
		if (isReviewCompleted && this == REWORKED)
			return FINISHED.description;
		// Example: the role name "Author" gives "Waiting for Author", whatever the completed flag.
		if (this == WAITING_FOR_AUTHOR)
			return "Waiting for " + authorRoleName;
		return description;
	}

	/** The description for a review that is not completed. */
	public String getDescription(String authorRoleName)
	{
		return getDescription(authorRoleName, false);
	}

	/** The state in a word or two, as {@link #getDescription(String, boolean)} decides it. */
	public String getShortDescription(boolean isReviewCompleted)
	{
		if (isReviewCompleted && this == REWORKED)
			return FINISHED.shortDescription;
		// WAITING_FOR_AUTHOR needs no role name here: like every waiting state, it reads
		// "Waiting".
		return shortDescription;
	}

	/** What a waiting participant waits for, or null when the participant is not waiting. */
	public ActivityType getActivityType()
	{
		return activityType;
	}

	public boolean isWaiting()
	{
		return activityType != null;
	}

	public boolean isFinished()
	{
		// REWORKED is not counted here even when the review is completed, although its
		// descriptions then read "Approved".
		return this == FINISHED || this == APPROVED_BY_WORKFLOW || this == FORCED_APPROVED_BY_WORKFLOW;
	}

	public boolean isReworked()
	{
		return this == REWORKED;
	}

	public boolean isCompleted()
	{
		return this == COMPLETED;
	}
}
