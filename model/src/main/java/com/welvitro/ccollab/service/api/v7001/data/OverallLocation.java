/*
 * Adds a version ID to the review location and is the base of the line, cell, coordinate and label
 * locations.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A file version as a whole.
 */
public class OverallLocation extends ReviewLocation
{
	private static final long serialVersionUID = 1L;

	private Integer versionID;

	public Integer getVersionID()
	{
		return versionID;
	}

	public void setVersionID(Integer versionID)
	{
		this.versionID = versionID;
	}
}
