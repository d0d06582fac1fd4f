/*
 * Pairs an allowed value's display text with its id in the outside tracker.
 * DMExternalIssueFieldInfo.getAllowedValueIdByValue uses this pairing to turn a chosen text back
 * into an id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;

import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldAllowedValueInfo;

/**
 * A value that a field of an outside issue tracker allows, with its id there.
 */
public class DMExternalIssueFieldAllowedValueInfo implements IExternalIssueFieldAllowedValueInfo, Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String value;

	/** For GWT-RPC. */
	protected DMExternalIssueFieldAllowedValueInfo()
	{
	}

	public DMExternalIssueFieldAllowedValueInfo(String id, String value)
	{
		this.id = id;
		this.value = value;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public String getValue()
	{
		return value;
	}
}
