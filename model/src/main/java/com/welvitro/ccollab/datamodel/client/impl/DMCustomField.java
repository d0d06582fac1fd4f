/*
 * Base for the custom field kinds, holding what they share and doing the first step of checking a
 * value. getErrorMessage only decides whether the value is empty and, if so, whether that is an
 * error. A non-empty value goes to the subclass's getValueErrorMessage, so each kind only checks
 * values that hold at least one non-blank string. Equality and hashing rest on the id alone.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.HashSet;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * What all kinds of custom fields have, and the checks of a value that do not depend on the kind:
 * an empty value (no strings, or only blank ones) is an error only when a value is required.
 */
public abstract class DMCustomField implements ICustomField
{
	private static final long serialVersionUID = 1L;

	private static final String EMPTY_VALUE_ERROR = "A value is required.";

	private int id;
	private String title;
	private String description;
	private boolean required;
	private CustomFieldModifyRole modifyRole;
	private HashSet<Phase> visiblePhases;
	private HashSet<Phase> mandatoryPhases;
	private boolean allowInspectionReworkMoving;

	/** For GWT-RPC. */
	protected DMCustomField()
	{
	}

	protected DMCustomField(int id, String title, String description, boolean required, CustomFieldModifyRole modifyRole,
			HashSet<Phase> visiblePhases, HashSet<Phase> mandatoryPhases, boolean allowInspectionReworkMoving)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.required = required;
		this.modifyRole = modifyRole;
		this.visiblePhases = visiblePhases;
		this.mandatoryPhases = mandatoryPhases;
		this.allowInspectionReworkMoving = allowInspectionReworkMoving;
	}

	/** True when the message is the one {@link #getErrorMessage} gives for a missing value. */
	public static boolean isEmptyValueErrorMessage(String message)
	{
		// Compares with the very constant getErrorMessage returns, so callers can tell a missing
		// value from a kind-specific error without knowing its text.
		return EMPTY_VALUE_ERROR.equals(message);
	}

	@Override
	public String getErrorMessage(Set<String> value, boolean mandatory, boolean checkRequired)
	{
		// Example: value {" ", ""} is empty. With mandatory false, checkRequired true and required
		// true, the result is the empty-value error; with checkRequired false it is null. So the
		// required flag counts only when the caller asks for it.
		if (isEmpty(value))
			return mandatory || (checkRequired && required) ? EMPTY_VALUE_ERROR : null;
		// The set is passed on whole, blanks and nulls included, so subclasses see its original
		// size.
		return getValueErrorMessage(value);
	}

	/** Why the non-empty value is not valid for this kind of field, or null. */
	protected abstract String getValueErrorMessage(Set<String> value);

	/**
	 * A null set, an empty set, or a set holding only nulls and whitespace strings all count as
	 * empty.
	 */
	private static boolean isEmpty(Set<String> value)
	{
		if (value == null)
			return true;
		for (String item : value)
			if (item != null && item.trim().length() > 0)
				return false;
		return true;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean isRequired()
	{
		return required;
	}

	@Override
	public CustomFieldModifyRole getModifyRole()
	{
		return modifyRole;
	}

	@Override
	public HashSet<Phase> getVisiblePhases()
	{
		return visiblePhases;
	}

	@Override
	public HashSet<Phase> getMandatoryPhases()
	{
		return mandatoryPhases;
	}

	@Override
	public boolean isAnyPhaseMandatory()
	{
		// A null set and an empty set both mean that no phase is mandatory.
		return mandatoryPhases != null && !mandatoryPhases.isEmpty();
	}

	@Override
	public boolean isAllowInspectionReworkMoving()
	{
		return allowInspectionReworkMoving;
	}

	/** Fields are equal when their ids are equal. */
	@Override
	public boolean equals(Object obj)
	{
		// Any subclass instance with the same id is equal, whatever its kind or title; hashCode
		// returns the id to stay consistent with this.
		return obj instanceof DMCustomField && ((DMCustomField) obj).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
