/*
 * Carries a whole group tree as one flat list; the shape follows from the list order and each
 * Group's level.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A tree of groups from the service API, as its groups in depth-first order with their levels.
 */
public class GroupsList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<Group> groups;

	public ArrayList<Group> getGroups()
	{
		return groups;
	}

	public void setGroups(ArrayList<Group> groups)
	{
		this.groups = groups;
	}
}
