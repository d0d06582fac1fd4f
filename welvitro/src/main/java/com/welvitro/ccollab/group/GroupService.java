package com.welvitro.ccollab.group;

/**
 * Group operations that the directory and single sign-on synchronizations share.
 */
public interface GroupService
{
	/**
	 * @return a title for a new group made from the given one that the group rules accept: the
	 * title itself when it is free or when duplicate group names are allowed, else the title with
	 * the smallest number " (2)", " (3)", ... that makes it unique
	 */
	String getUniqueGroupTitle( String title );
}
