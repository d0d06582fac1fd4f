/*
 * Holds only the ChildrenStyle choice between one list of whole paths and a folder tree, each with
 * the name users see; the class itself has no instances.
 */
package com.welvitro.collections;

/**
 * The files of a changelist as a tree of their paths.
 */
public final class PathTree
{
	/** How the files under a folder are shown. */
	public enum ChildrenStyle
	{
		/** Every file with its whole path, one list. */
		FLAT("Flat list"),
		/** The files in a tree of their folders. */
		TREE("Folder tree");

		/** What users see of the style. */
		public final String displayName;

		ChildrenStyle(String displayName)
		{
			this.displayName = displayName;
		}
	}

	private PathTree()
	{
	}
}
