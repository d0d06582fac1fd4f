/*
 * Reports four conditions of a pull request as flags; the client fetches them in separate calls
 * before a merge and before a close.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

/**
 * The state of the pull request linked to a review, before it is merged or closed.
 */
public interface IPullRequestInfo extends Serializable
{
	boolean hasConflicts();

	boolean isBranchIsOutOfDate();

	boolean hasUnfinishedBuilds();

	boolean hasOtherBuilds();
}
