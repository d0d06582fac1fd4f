/*
 * Places something by a label string within the file version given by OverallLocation.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A place named by a label in a file version.
 */
public class LabelLocation extends OverallLocation
{
	private static final long serialVersionUID = 1L;

	private String label;

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
