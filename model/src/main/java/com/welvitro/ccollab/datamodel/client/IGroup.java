/*
 * Read-only, serializable view of a user group: a string identifier, title and description, plus
 * flags for being active, usable with reviews, a review pool, or synced from a remote system.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A group of users, which reviews can be associated with. A review pool is a group from which
 * reviewers can be taken.
 */
public interface IGroup extends Serializable
{
	String getGuid();

	String getTitle();

	String getDescription();

	boolean isActive();

	boolean isAssociableWithReviews();

	boolean isReviewPool();

	boolean isSyncedFromRemoteSystem();
}
