/*
 * Carries, as one serializable value, the users and pools offered when adding participants,
 * whether each list was cut short, and the user's recent participants; it is built once and only
 * read after.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * What the dialog that adds participants to a review offers: the users and review pools that
 * match the filters (partial when there were more than the server sends), and the users the
 * current user added recently.
 */
public class AddParticipantsData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<IUser> users;
	private GroupsList pools;
	private boolean partialUsers;
	private boolean partialGroups;
	private IRecentParticipants recentParticipants;

	/** For GWT-RPC. */
	protected AddParticipantsData()
	{
	}

	/**
	 * The arguments come in a different order from the fields: each list is followed by its
	 * partial flag. Values are stored as given, so the getters return these same objects.
	 */
	public AddParticipantsData(ArrayList<IUser> users, boolean partialUsers, GroupsList pools, boolean partialGroups,
			IRecentParticipants recentParticipants)
	{
		this.users = users;
		this.partialUsers = partialUsers;
		this.pools = pools;
		this.partialGroups = partialGroups;
		this.recentParticipants = recentParticipants;
	}

	public ArrayList<IUser> getUsers()
	{
		return users;
	}

	public GroupsList getPools()
	{
		return pools;
	}

	/** True when more users match than the list holds. */
	public boolean isPartialUsers()
	{
		return partialUsers;
	}

	/** True when more pools match than the list holds. */
	public boolean isPartialGroups()
	{
		return partialGroups;
	}

	public IRecentParticipants getRecentParticipants()
	{
		return recentParticipants;
	}
}
