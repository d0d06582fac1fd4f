/*
 * A tree-shaped selection custom field whose items are full leaf paths joined by '|'. getRoot
 * rebuilds the tree from those paths on every call, merging shared prefixes. The value check
 * accepts only a full path and tells a partial path apart from an unknown one.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.CustomFieldType;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * A custom field whose value is chosen level by level from a tree. The items are the paths from
 * the top of the tree to its leaves, with the levels separated by '|', such as "Web|Login"; a
 * value is one such path. The field's title names the levels the same way.
 */
public class DMCustomFieldTreeSelection extends DMCustomField implements ICustomFieldTreeSelection
{
	private static final long serialVersionUID = 1L;

	private static final char LEVEL_SEPARATOR = '|';

	private String defaultValue;
	private List<String> items;

	/** For GWT-RPC. */
	protected DMCustomFieldTreeSelection()
	{
	}

	public DMCustomFieldTreeSelection(int id, String title, String description, boolean required,
			CustomFieldModifyRole modifyRole, HashSet<Phase> visiblePhases, HashSet<Phase> mandatoryPhases,
			boolean allowInspectionReworkMoving, String defaultValue, List<String> items)
	{
		super(id, title, description, required, modifyRole, visiblePhases, mandatoryPhases, allowInspectionReworkMoving);
		this.defaultValue = defaultValue;
		this.items = items;
	}

	@Override
	public CustomFieldType getType()
	{
		return CustomFieldType.TREE_SELECTION;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	/** The paths to the leaves of the tree. */
	public List<String> getItems()
	{
		return items;
	}

	/** The tree made from the items; the root has no value. */
	@Override
	public ICustomFieldTreeSelectionNode getRoot()
	{
		// Example: items ["Web|Login", "Web|Search", "Desktop"] give a root with children Web
		// (with Login and Search) and Desktop, in first-seen order.
		Node root = new Node(null);
		for (String item : items)
		{
			Node node = root;
			int start = 0;
			// The <= lets the loop take the last level, after the final separator. Each level is
			// trimmed, so "Web | Login" and "Web|Login" reach the same nodes.
			while (start <= item.length())
			{
				int end = item.indexOf(LEVEL_SEPARATOR, start);
				if (end < 0)
					end = item.length();
				node = node.child(item.substring(start, end).trim());
				start = end + 1;
			}
		}
		return root;
	}

	@Override
	protected String getValueErrorMessage(Set<String> value)
	{
		if (value.size() > 1)
			return "Only one value may be chosen.";
		String path = value.iterator().next();
		// The match is exact and untrimmed, unlike the levels built in getRoot.
		if (items.contains(path))
			return null;
		for (String item : items)
			if (item.startsWith(path + LEVEL_SEPARATOR))
				return "Choose a value at every level.";
		return "'" + path + "' is not one of the values of this field.";
	}

	@Override
	public <R> R accept(ICustomFieldVisitor<R> visitor)
	{
		return visitor.visit(this);
	}

	/** A node of the tree: a value at one level, with the values below it. */
	private static class Node implements ICustomFieldTreeSelectionNode
	{
		private static final long serialVersionUID = 1L;

		private String value;
		private ArrayList<Node> children = new ArrayList<Node>();

		/** For GWT-RPC. */
		@SuppressWarnings("unused")
		private Node()
		{
		}

		Node(String value)
		{
			this.value = value;
		}

		/**
		 * Returns the existing child with that value or adds a new one at the end, so repeated
		 * prefixes share one node.
		 */
		Node child(String childValue)
		{
			for (Node child : children)
				if (child.value.equals(childValue))
					return child;
			Node child = new Node(childValue);
			children.add(child);
			return child;
		}

		@Override
		public String getValue()
		{
			return value;
		}

		@Override
		public ArrayList<? extends ICustomFieldTreeSelectionNode> getChildren()
		{
			return children;
		}
	}
}
