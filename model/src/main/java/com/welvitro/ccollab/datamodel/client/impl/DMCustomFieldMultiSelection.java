/*
 * A multi-selection custom field whose check reports every chosen value missing from the item
 * list. The missing values are collected into invalidItems, a set kept on the field and emptied
 * only by resetItems. Each check's message therefore lists these values plus any left from earlier
 * checks, in the order they were first found.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.CustomFieldType;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * A custom field whose value is any number of the items of a list. Values that are no longer
 * items (because the list changed since they were chosen) are remembered as invalid items when a
 * value is checked, until {@link #resetItems()}.
 */
public class DMCustomFieldMultiSelection extends DMCustomField implements ICustomFieldMultiSelection
{
	private static final long serialVersionUID = 1L;

	private List<String> items;
	/**
	 * Insertion-ordered, so the message names values in the order they were found. The initializer
	 * runs for the GWT-RPC constructor too.
	 */
	private LinkedHashSet<String> invalidItems = new LinkedHashSet<String>();

	/** For GWT-RPC. */
	protected DMCustomFieldMultiSelection()
	{
	}

	public DMCustomFieldMultiSelection(int id, String title, String description, boolean required,
			CustomFieldModifyRole modifyRole, HashSet<Phase> visiblePhases, HashSet<Phase> mandatoryPhases,
			boolean allowInspectionReworkMoving, List<String> items)
	{
		super(id, title, description, required, modifyRole, visiblePhases, mandatoryPhases, allowInspectionReworkMoving);
		this.items = items;
	}

	@Override
	public CustomFieldType getType()
	{
		return CustomFieldType.MULTI_SELECTION;
	}

	@Override
	public List<String> getItems()
	{
		return items;
	}

	@Override
	public Set<String> getInvalidItems()
	{
		return invalidItems;
	}

	@Override
	public void resetItems()
	{
		invalidItems.clear();
	}

	@Override
	protected String getValueErrorMessage(Set<String> value)
	{
		// Example: items [A, B] and value {A, C} add C, giving "Not values of this field: 'C'.". A
		// later check of {A} still reports 'C' until resetItems runs.
		for (String item : value)
			if (!items.contains(item))
				invalidItems.add(item);
		if (invalidItems.isEmpty())
			return null;
		StringBuilder message = new StringBuilder("Not values of this field: ");
		boolean first = true;
		for (String item : invalidItems)
		{
			// The first flag puts the comma only between names, never before the first one.
			if (!first)
				message.append(", ");
			message.append('\'').append(item).append('\'');
			first = false;
		}
		return message.append('.').toString();
	}

	@Override
	public <R> R accept(ICustomFieldVisitor<R> visitor)
	{
		return visitor.visit(this);
	}
}
