/*
 * Lists the built-in columns of the dashboard's action item table, each with a display title, with
 * static lookups by title and the lists of configurable and default titles.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The built-in columns of the action item table on the dashboard. Users choose columns by title;
 * custom field columns are added to them with the prefix "cf_".
 */
public enum ActionItemColumn
{
	REVIEW("Review"),
	PROGRESS("Progress"),
	AUTHOR("Author"),
	ROLE("Role"),
	CREATION_DATE("Created"),
	LAST_ACTIVITY("Last Activity"),
	GROUP("Group"),
	PHASE("Phase"),
	DEADLINE("Deadline");

	private final String title;

	private ActionItemColumn(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	/** The column with the given title, or null when there is none. */
	public static ActionItemColumn getColumnByTitle(String title)
	{
		// Matches the exact title, case included; a null or unknown title finds nothing and yields
		// null.
		for (ActionItemColumn column : values())
			if (column.title.equals(title))
				return column;
		return null;
	}

	/** The titles of the columns a user can show or hide: all but the review column. */
	public static List<String> getConfigurableColumns()
	{
		// A new list each call, in declaration order without REVIEW: eight titles from Progress to
		// Deadline.
		List<String> titles = new ArrayList<String>();
		for (ActionItemColumn column : values())
			if (column != REVIEW)
				titles.add(column.title);
		return titles;
	}

	/** The titles of the columns shown to a user who has chosen none. */
	public static List<String> getDefaultColumns()
	{
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove titles from it.
		return Arrays.asList(PROGRESS.title, AUTHOR.title, ROLE.title, LAST_ACTIVITY.title, PHASE.title);
	}
}
