/*
 * Holds one answer to a field that an outside issue tracker requires, without any Object-typed
 * field. The constructor sorts the untyped value into one of four typed fields by its runtime
 * class. getValue returns whichever of them is set, so the caller gets back the kind of object it
 * passed in; a list comes back as the copy made at construction.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
	/** The value by its kind (GWT-RPC serializes no field declared as Object): one of them is set. */
	private String text;
	private ArrayList<String> texts;
	private Double number;
	private Date date;

	/** For GWT-RPC. */
	protected ExternalIssueRequiredFieldData()
	{
	}

	/** The value is a String, a list of Strings, a Double or a Date, by the field's type. */
	public ExternalIssueRequiredFieldData(String fieldId, ExternalIssueRequiredFieldType fieldType, Object value)
	{
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		// The value's class decides the branch, not fieldType. A null value falls to the last
		// branch and leaves every field null, so getValue returns null. A class other than these
		// four fails the String cast.
		if (value instanceof List)
			this.texts = new ArrayList<String>((List<String>) value);
		else if (value instanceof Double)
			this.number = (Double) value;
		else if (value instanceof Date)
			this.date = (Date) value;
		else
			this.text = (String) value;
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
		return texts != null ? texts : number != null ? number : date != null ? date : text;
	}
}
