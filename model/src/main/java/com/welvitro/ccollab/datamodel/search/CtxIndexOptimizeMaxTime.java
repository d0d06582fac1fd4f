/*
 * Lists the time limits offered for a full index optimization, each paired with the label shown in
 * the settings.
 */
package com.welvitro.ccollab.datamodel.search;

/**
 * How long a full optimization of the full-text indexes may run.
 */
public enum CtxIndexOptimizeMaxTime
{
	MINUTES_15("15 minutes"),
	MINUTES_30("30 minutes"),
	MINUTES_60("1 hour"),
	UNLIMITED("Unlimited");

	private final String label;

	private CtxIndexOptimizeMaxTime(String label)
	{
		this.label = label;
	}

	/** The name shown in the settings. */
	public String getLabel()
	{
		return label;
	}
}
