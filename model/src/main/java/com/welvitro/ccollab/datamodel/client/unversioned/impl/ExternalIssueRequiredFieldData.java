package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;
import com.welvitro.ccollab.datamodel.client.unversioned.IExternalIssueRequiredFieldData;

/**
 * The value that the user entered for a field that an outside issue tracker requires.
 */
public class ExternalIssueRequiredFieldData implements IExternalIssueRequiredFieldData
{
	private static final long serialVersionUID = 1L;

	private String fieldId;
	private ExternalIssueRequiredFieldType fieldType;
	private Object value;

	/** For GWT-RPC. */
	protected ExternalIssueRequiredFieldData()
	{
	}

	/** The value is a String, a list of Strings, a Double or a Date, by the field's type. */
	public ExternalIssueRequiredFieldData(String fieldId, ExternalIssueRequiredFieldType fieldType, Object value)
	{
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.value = value;
	}

	@Override
	public String getFieldId()
	{
		return fieldId;
	}

	@Override
	public ExternalIssueRequiredFieldType getFieldType()
	{
		return fieldType;
	}

	@Override
	public Object getValue()
	{
		return value;
	}
}
