/*
 * Makes a group title unique against the engine's existing group names unless the system settings
 * allow duplicate names.
 */
package com.welvitro.ccollab.group;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Group operations over one engine's data model.
 */
public class GroupServiceImpl implements GroupService
{
	private final Engine engine;

	public GroupServiceImpl( Engine engine )
	{
		this.engine = engine;
	}

	public String getUniqueGroupTitle( String title )
	{
		if ( engine.getSystemGlobals().getAllowDuplicateGroupNames() )
			return title;

		String candidate = title;
		// Each candidate is built from the original title, so "QA" tries "QA", then "QA (2)", then
		// "QA (3)", and never "QA (2) (3)". The loop ends at the first name that isGroupNameUnique
		// accepts.
		for ( int i = 2; !engine.isGroupNameUnique( candidate ); i++ )
			candidate = title + " (" + i + ")";
		return candidate;
	}
}
