/*
 * Immutable set of four pull-request status flags, each answered by its own getter. There are no
 * setters, so every value is fixed at construction.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;

/**
 * The state of the pull request linked to a review. A new one reports no problems, as for a review
 * without a pull request.
 */
public class DMPullRequestInfo implements IPullRequestInfo
{
	private static final long serialVersionUID = 1L;

	private boolean conflicts;
	private boolean branchIsOutOfDate;
	private boolean unfinishedBuilds;
	private boolean otherBuilds;

	/**
	 * Public, unlike the other value classes here, so that code can build an all-false value
	 * directly.
	 */
	public DMPullRequestInfo()
	{
	}

	/**
	 * The argument order matches the field order; swapping two booleans would still compile.
	 */
	public DMPullRequestInfo(boolean conflicts, boolean branchIsOutOfDate, boolean unfinishedBuilds, boolean otherBuilds)
	{
		this.conflicts = conflicts;
		this.branchIsOutOfDate = branchIsOutOfDate;
		this.unfinishedBuilds = unfinishedBuilds;
		this.otherBuilds = otherBuilds;
	}

	@Override
	public boolean hasConflicts()
	{
		return conflicts;
	}

	@Override
	public boolean isBranchIsOutOfDate()
	{
		return branchIsOutOfDate;
	}

	@Override
	public boolean hasUnfinishedBuilds()
	{
		return unfinishedBuilds;
	}

	@Override
	public boolean hasOtherBuilds()
	{
		return otherBuilds;
	}
}
