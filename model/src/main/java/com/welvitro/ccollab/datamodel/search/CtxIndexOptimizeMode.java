/*
 * Lists the three ways the text indexes can be optimized, each paired with the label shown in the
 * settings.
 */
package com.welvitro.ccollab.datamodel.search;

/**
 * How thoroughly the full-text indexes are optimized.
 */
public enum CtxIndexOptimizeMode
{
	FAST("Fast"),
	FULL("Full"),
	REBUILD("Rebuild");

	private final String label;

	private CtxIndexOptimizeMode(String label)
	{
		this.label = label;
	}

	/** The name shown in the settings. */
	public String getLabel()
	{
		return label;
	}
}
