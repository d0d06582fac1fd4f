/*
 * Lists the sync schedules offered, each with a label and a date expression that adds a fraction
 * of a day to SYSDATE. So 1/24 is one hour, 1 a day, 7 a week, and CUSTOM's 1/2 is twelve hours.
 */
package com.welvitro.ccollab.datamodel.search;

/**
 * How often the full-text indexes are brought up to date when that is automatic.
 */
public enum CtxIndexSyncInterval
{
	HOURLY("Every hour", "SYSDATE + 1/24"),
	DAILY("Every day", "SYSDATE + 1"),
	WEEKLY("Every week", "SYSDATE + 7"),
	CUSTOM("Custom", "SYSDATE + 1/2");

	private final String label;
	private final String intervalValue;

	private CtxIndexSyncInterval(String label, String intervalValue)
	{
		this.label = label;
		this.intervalValue = intervalValue;
	}

	/** The name shown in the settings. */
	public String getLabel()
	{
		return label;
	}

	/** The interval as the database's job scheduler takes it; for CUSTOM, the suggested start. */
	public String getIntervalValue()
	{
		return intervalValue;
	}
}
