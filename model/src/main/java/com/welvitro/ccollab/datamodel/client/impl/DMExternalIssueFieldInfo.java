/*
 * Describes one required field of an outside issue, with its id, name, kind of requirement and
 * allowed values, and maps a chosen value back to that value's id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;

import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;

/**
 * A field that an outside issue tracker requires.
 */
public class DMExternalIssueFieldInfo implements IExternalIssueFieldInfo, Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private ExternalIssueRequiredFieldType requiredFieldType;
	/**
	 * getAllowedValues returns this same list, so any change made through the getter changes this
	 * field.
	 */
	private ArrayList<DMExternalIssueFieldAllowedValueInfo> allowedValues;

	/** For GWT-RPC. */
	protected DMExternalIssueFieldInfo()
	{
	}

	public DMExternalIssueFieldInfo(String id, String name, ExternalIssueRequiredFieldType requiredFieldType,
			ArrayList<DMExternalIssueFieldAllowedValueInfo> allowedValues)
	{
		this.id = id;
		this.name = name;
		this.requiredFieldType = requiredFieldType;
		this.allowedValues = allowedValues;
	}

	@Override
	public String getAllowedValueIdByValue(String value)
	{
		// A linear scan that returns the id of the first entry whose value equals the argument, so
		// with duplicate values the earlier entry wins. Returns null when nothing matches.
		// Example: allowed [("1","Low"),("2","High")] with value "High" gives "2".
		for (DMExternalIssueFieldAllowedValueInfo allowed : allowedValues)
			if (allowed.getValue().equals(value))
				return allowed.getId();
		return null;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public ExternalIssueRequiredFieldType getRequiredFieldType()
	{
		return requiredFieldType;
	}

	@Override
	public ArrayList<DMExternalIssueFieldAllowedValueInfo> getAllowedValues()
	{
		return allowedValues;
	}
}
