package com.aspose.diagram.support;

/// <summary>
/// Holder of a simple integer value.
/// </summary>
public class IntHolder
{
	/**
	 * Protected, so only subclasses and same-package code create instances; the value cannot
	 * change afterwards.
	 */
	protected IntHolder(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	private int value;
}
