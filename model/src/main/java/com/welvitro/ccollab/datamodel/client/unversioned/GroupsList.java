/*
 * Holds a tree of groups as a depth-first list plus a level per group, and answers level, ancestor
 * and descendant queries by scanning that list.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IGroup;

/**
 * A tree of groups, held as its nodes in depth-first order with the level (depth) of each: the
 * children of a group follow it with a level one higher. So the ancestors of a group are found
 * walking back to lower levels, and its descendants are the nodes after it up to the next node
 * that is not deeper.
 */
public class GroupsList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<IGroup> groups;
	private HashMap<IGroup, Integer> levels;

	/** For GWT-RPC. */
	protected GroupsList()
	{
	}

	public GroupsList(ArrayList<IGroup> groups, HashMap<IGroup, Integer> levels)
	{
		this.groups = groups;
		this.levels = levels;
	}

	/** The groups in depth-first order. */
	public List<IGroup> getNodes()
	{
		return groups;
	}

	/** The level of the group: 0 for a top-level group. */
	public int getLevel(IGroup group)
	{
		// A group missing from the map counts as level 0.
		Integer level = levels.get(group);
		return level == null ? 0 : level.intValue();
	}

	/** The parent of the group, its parent, and so on up to the top. */
	public Iterator<IGroup> getAncestors(IGroup group)
	{
		List<IGroup> ancestors = new ArrayList<IGroup>();
		int level = getLevel(group);
		// Scans backwards and keeps each node shallower than the last one kept, stopping at level
		// 0. For A(0), B(1), C(2), D(1), E(2), E gives D then A. A group not in the list starts at
		// index -2, so nothing is found.
		for (int i = groups.indexOf(group) - 1; i >= 0 && level > 0; i--)
		{
			IGroup candidate = groups.get(i);
			if (getLevel(candidate) < level)
			{
				ancestors.add(candidate);
				level = getLevel(candidate);
			}
		}
		return ancestors.iterator();
	}

	/** The groups below the group, in depth-first order. */
	public Iterator<IGroup> getDescendants(IGroup group)
	{
		List<IGroup> descendants = new ArrayList<IGroup>();
		int index = groups.indexOf(group);
		if (index >= 0)
		{
			int level = getLevel(group);
			// Stops at the first node not deeper than the group; in the example above, B yields
			// only C. A group not in the list gives nothing.
			for (int i = index + 1; i < groups.size() && getLevel(groups.get(i)) > level; i++)
				descendants.add(groups.get(i));
		}
		return descendants.iterator();
	}
}
