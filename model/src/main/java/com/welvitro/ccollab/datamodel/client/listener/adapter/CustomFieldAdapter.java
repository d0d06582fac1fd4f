/*
 * Gives a custom field listener whose handler does nothing, plus static helpers that apply one
 * listener to a list of fields of a target. addListener and removeListener register or unregister
 * it field by field, and init replays each field's current value to it, so a caller usually adds
 * the listener and then calls init.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.HashSet;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

/**
 * A custom field listener that ignores everything, and helpers that put one listener on several
 * fields of a target.
 */
public class CustomFieldAdapter implements ICustomFieldListener
{
	public static void addListener(ICustomFieldTarget target, List<? extends ICustomField> fields, ICustomFieldListener listener)
	{
		// One registration call per field, in list order; an empty list does nothing, and
		// removeListener needs the same fields to undo it.
		for (ICustomField field : fields)
			target.addCustomFieldListener(field, listener);
	}

	public static void removeListener(ICustomFieldTarget target, List<? extends ICustomField> fields,
			ICustomFieldListener listener)
	{
		for (ICustomField field : fields)
			target.removeCustomFieldListener(field, listener);
	}

	/** Tells the listener of the target's current value of each field. */
	public static void init(ICustomFieldTarget target, List<? extends ICustomField> fields, ICustomFieldListener listener)
	{
		// Sending the current value through the change handler lets one method serve both setup
		// and later updates.
		for (ICustomField field : fields)
			listener.customFieldChanged(target, field, target.getCustomFieldValue(field));
	}

	@Override
	public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue)
	{
	}
}
