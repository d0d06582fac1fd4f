/*
 * Describes one group as a flat bean: its guid, title and description, four flags, and its depth
 * in the tree it came from. It has getters and setters only, and nothing is checked.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;

/**
 * A group in a group tree from the service API, with its level in the tree.
 */
public class Group implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Group does not override equals, so two objects with the same guid are still unequal, and
	 * matching by guid must be done explicitly.
	 */
	private String guid;
	private String title;
	private String description;
	/**
	 * The four flags read as false on a Group that was built and never set.
	 */
	private boolean associableWithReviews;
	private boolean reviewPool;
	private boolean active;
	private boolean syncedFromRemoteSystem;
	/**
	 * With GroupsList's depth-first order, a group's parent is the nearest earlier entry whose
	 * level is one less.
	 */
	private int level;

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isAssociableWithReviews()
	{
		return associableWithReviews;
	}

	public void setAssociableWithReviews(boolean associableWithReviews)
	{
		this.associableWithReviews = associableWithReviews;
	}

	public boolean isReviewPool()
	{
		return reviewPool;
	}

	public void setReviewPool(boolean reviewPool)
	{
		this.reviewPool = reviewPool;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isSyncedFromRemoteSystem()
	{
		return syncedFromRemoteSystem;
	}

	public void setSyncedFromRemoteSystem(boolean syncedFromRemoteSystem)
	{
		this.syncedFromRemoteSystem = syncedFromRemoteSystem;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
