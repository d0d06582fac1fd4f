/*
 * Lists the version pairs the diff viewer can compare, each with the number the buttons and JSON
 * use, a caption and a description. fromValue maps a number back to a mode, and getUsableGUIOrder
 * gives the modes offered as a user's default.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Arrays;
import java.util.List;

/**
 * Which two versions of a file the diff viewer compares. Each mode has a number by which the
 * viewer's buttons and the JSON API name it.
 */
public enum DiffViewerDisplayMode
{
	ALL(0, "All Changes", "Compares the version before the review with the latest version"),
	FIRST_UPLOADED_LAST_UPLOADED(1, "First vs. Last", "Compares the first uploaded version with the last uploaded version"),
	ONLY_CURRENT_BRANCH_CHANGES(2, "No Merged Changes", "Shows only the changes made on the current branch, without merged changes"),
	MOST_RECENT(3, "Last Commit", "Shows the changes of the most recent commit"),
	LATEST_ACCEPTED(4, "Accepted Changes", "Compares the latest accepted version with the latest version"),
	COMMITS(5, "Commits", "Shows the changes of a chosen commit");

	private final int value;
	/**
	 * The caption; name() still gives the constant's name.
	 */
	private final String name;
	private final String description;

	private DiffViewerDisplayMode(int value, String name, String description)
	{
		this.value = value;
		this.name = name;
		this.description = description;
	}

	public int getValue()
	{
		return value;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	/** The mode with the given number, or {@code defaultMode} when there is none. */
	public static DiffViewerDisplayMode fromValue(int value, DiffViewerDisplayMode defaultMode)
	{
		// An unknown number gives the caller's default, which may itself be null: fromValue(9,
		// ALL) gives ALL.
		for (DiffViewerDisplayMode mode : values())
			if (mode.value == value)
				return mode;
		return defaultMode;
	}

	/**
	 * The modes a user can choose as their default, in the order a menu shows them. Commits is not
	 * one of them, since it needs a commit chosen in the viewer.
	 */
	public static List<DiffViewerDisplayMode> getUsableGUIOrder()
	{
		// A new fixed-size list on each call; add or remove on it throws
		// UnsupportedOperationException.
		return Arrays.asList(ALL, FIRST_UPLOADED_LAST_UPLOADED, ONLY_CURRENT_BRANCH_CHANGES, MOST_RECENT, LATEST_ACCEPTED);
	}
}
