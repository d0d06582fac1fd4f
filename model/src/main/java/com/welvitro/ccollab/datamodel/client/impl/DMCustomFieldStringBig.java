/*
 * A multi-line text custom field. Its non-empty value is checked by the shared
 * DMCustomFieldString.checkText with no validator, so only the one-value rule and the length
 * limits apply.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.HashSet;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole;
import com.welvitro.ccollab.datamodel.client.CustomFieldType;
import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * A custom field with several lines of text, whose length must lie between the minimum and the
 * maximum (0 for no maximum).
 */
public class DMCustomFieldStringBig extends DMCustomField implements ICustomFieldStringBig
{
	private static final long serialVersionUID = 1L;

	private String defaultValue;
	private int minimumLength;
	private int maximumLength;

	/** For GWT-RPC. */
	protected DMCustomFieldStringBig()
	{
	}

	public DMCustomFieldStringBig(int id, String title, String description, boolean required,
			CustomFieldModifyRole modifyRole, HashSet<Phase> visiblePhases, HashSet<Phase> mandatoryPhases,
			boolean allowInspectionReworkMoving, String defaultValue, int minimumLength, int maximumLength)
	{
		super(id, title, description, required, modifyRole, visiblePhases, mandatoryPhases, allowInspectionReworkMoving);
		this.defaultValue = defaultValue;
		this.minimumLength = minimumLength;
		this.maximumLength = maximumLength;
	}

	@Override
	public CustomFieldType getType()
	{
		return CustomFieldType.STRINGBIG;
	}

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	public int getMinimumLength()
	{
		return minimumLength;
	}

	/**
	 * As in the single-line field, 0 means no upper limit, because checkText treats it that way.
	 */
	public int getMaximumLength()
	{
		return maximumLength;
	}

	@Override
	protected String getValueErrorMessage(Set<String> value)
	{
		// Passing null skips the pattern step of checkText. Example: minimum 10 and maximum 0
		// reject a 4-character text but accept any text of 10 or more characters.
		return DMCustomFieldString.checkText(value, minimumLength, maximumLength, null);
	}

	@Override
	public <R> R accept(ICustomFieldVisitor<R> visitor)
	{
		return visitor.visit(this);
	}
}
