package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * A user as the client model has them. Users are equal when their ids are equal.
 */
public class DMUser implements IUser
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String displayName;

	/** For GWT-RPC. */
	protected DMUser()
	{
	}

	public DMUser(InitData data)
	{
		this.id = data.id;
		this.displayName = data.displayName;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	/** The first letters of the first and the last word of the name, such as "JS" for "Jane Smith". */
	@Override
	public String getInitials()
	{
		String name = displayName == null ? "" : displayName.trim();
		if (name.length() == 0)
			return "";
		int lastSpace = name.lastIndexOf(' ');
		String initials = name.substring(0, 1);
		if (lastSpace > 0 && lastSpace + 1 < name.length())
			initials += name.charAt(lastSpace + 1);
		return initials.toUpperCase();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DMUser && ((DMUser) obj).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return displayName;
	}

	/** What a user is made from. */
	public static class InitData
	{
		private final int id;
		private final String displayName;

		public InitData(int id, String displayName)
		{
			this.id = id;
			this.displayName = displayName;
		}
	}
}
