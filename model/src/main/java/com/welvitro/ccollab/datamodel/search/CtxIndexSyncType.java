/*
 * Lists the two ways the text indexes are kept current, manual or automatic, each with its
 * settings label.
 */
package com.welvitro.ccollab.datamodel.search;

/**
 * How the full-text indexes of the database's text search are brought up to date.
 */
public enum CtxIndexSyncType
{
	MANUAL("Manual"),
	AUTOMATIC("Automatic");

	private final String label;

	private CtxIndexSyncType(String label)
	{
		this.label = label;
	}

	/** The name shown in the settings. */
	public String getLabel()
	{
		return label;
	}
}
