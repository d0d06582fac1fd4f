/*
 * Maps role system names to lists of users and answers lookups by role.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * The users the current user recently added to reviews, by the system name of their role.
 */
public class DMRecentParticipants implements IRecentParticipants, Serializable
{
	private static final long serialVersionUID = 1L;

	private HashMap<String, ArrayList<IUser>> usersByRole;

	/** For GWT-RPC. */
	protected DMRecentParticipants()
	{
	}

	public DMRecentParticipants(HashMap<String, ArrayList<IUser>> usersByRole)
	{
		this.usersByRole = usersByRole;
	}

	/** The users recently added in the role; none when there are none. */
	@Override
	public List<IUser> get(IRole role)
	{
		// Looks up by role.getSystemName(), so two role objects with the same system name give the
		// same list. The stored list itself is returned, while a missing role gets a new empty
		// list that is not stored.
		ArrayList<IUser> users = usersByRole.get(role.getSystemName());
		return users == null ? new ArrayList<IUser>() : users;
	}
}
