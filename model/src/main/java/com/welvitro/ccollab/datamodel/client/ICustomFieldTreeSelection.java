/*
 * Describes a field whose value is a path chosen down a tree, starting from a root node.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A custom field whose value is chosen level by level from a tree; the title names the levels.
 */
public interface ICustomFieldTreeSelection extends ICustomField
{
	/**
	 * The top of the tree; the choices of each level are the children of the node chosen above it.
	 */
	ICustomFieldTreeSelectionNode getRoot();

	/** A node of the tree of values. */
	interface ICustomFieldTreeSelectionNode extends Serializable
	{
		String getValue();

		ArrayList<? extends ICustomFieldTreeSelectionNode> getChildren();
	}
}
