/*
 * Holds a group's guid, texts and four flags for the client, built in one step from an InitData
 * bundle. Identity rests on the guid alone: equals and hashCode ignore every other field. Two
 * copies of a group with different titles therefore still count as the same group in sets and
 * maps. toString gives the title for display.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.IGroup;

/**
 * A group as the client model has it. Groups are equal when their GUIDs are equal.
 */
public class DMGroup implements IGroup
{
	private static final long serialVersionUID = 1L;

	private String guid;
	private String title;
	private String description;
	private boolean associableWithReviews;
	private boolean reviewPool;
	private boolean active;
	private boolean syncedFromRemoteSystem;

	/** For GWT-RPC. */
	protected DMGroup()
	{
	}

	/**
	 * Copies each value from data, so data must not be null.
	 */
	public DMGroup(InitData data)
	{
		this.guid = data.guid;
		this.title = data.title;
		this.description = data.description;
		this.associableWithReviews = data.associableWithReviews;
		this.reviewPool = data.reviewPool;
		this.active = data.active;
		this.syncedFromRemoteSystem = data.syncedFromRemoteSystem;
	}

	@Override
	public String getGuid()
	{
		return guid;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean isAssociableWithReviews()
	{
		return associableWithReviews;
	}

	@Override
	public boolean isReviewPool()
	{
		return reviewPool;
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	@Override
	public boolean isSyncedFromRemoteSystem()
	{
		return syncedFromRemoteSystem;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Needs a non-null guid on this object. A different guid, or an argument that is not a
		// DMGroup, gives false.
		return obj instanceof DMGroup && guid.equals(((DMGroup) obj).guid);
	}

	@Override
	public int hashCode()
	{
		return guid.hashCode();
	}

	@Override
	public String toString()
	{
		// Returns the title, which may be null and plays no part in equality.
		return title;
	}

	/** What a group is made from. */
	public static class InitData
	{
		/**
		 * All seven values are final, so an InitData cannot change after it is made and can be
		 * passed to several DMGroup constructors.
		 */
		private final String guid;
		private final String title;
		private final String description;
		private final boolean associableWithReviews;
		private final boolean reviewPool;
		private final boolean active;
		private final boolean syncedFromRemoteSystem;

		public InitData(String guid, String title, String description, boolean associableWithReviews,
				boolean reviewPool, boolean active, boolean syncedFromRemoteSystem)
		{
			this.guid = guid;
			this.title = title;
			this.description = description;
			this.associableWithReviews = associableWithReviews;
			this.reviewPool = reviewPool;
			this.active = active;
			this.syncedFromRemoteSystem = syncedFromRemoteSystem;
		}
	}
}
