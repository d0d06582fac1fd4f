/*
 * A single-choice custom field: a non-empty value must be exactly one string, and that string must
 * be found in the item list.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.CustomFieldType;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * A custom field whose value is one of a list of items.
 */
public class DMCustomFieldSelection extends DMCustomField implements ICustomFieldSelection
{
	private static final long serialVersionUID = 1L;

	private String defaultValue;
	private List<String> items;

	/** For GWT-RPC. */
	protected DMCustomFieldSelection()
	{
	}

	public DMCustomFieldSelection(int id, String title, String description, boolean required,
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
		return CustomFieldType.SELECTION;
	}

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	@Override
	public List<String> getItems()
	{
		return items;
	}

	@Override
	protected String getValueErrorMessage(Set<String> value)
	{
		// The size counts blank entries too, since the base class passes the set whole, so
		// {"High", ""} is rejected here.
		if (value.size() > 1)
			return "Only one value may be chosen.";
		// The set has at least one element, because the base class only calls here after finding a
		// non-blank string.
		String item = value.iterator().next();
		// Example: items [Low, High] and value {Medium} give "'Medium' is not one of the values of
		// this field.".
		return items.contains(item) ? null : "'" + item + "' is not one of the values of this field.";
	}

	@Override
	public <R> R accept(ICustomFieldVisitor<R> visitor)
	{
		return visitor.visit(this);
	}
}
