/*
 * Adds a line number to a file version; an unset number is 0, which falls before the first line.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A line (numbered from 1) of a text file version.
 */
public class LineLocation extends OverallLocation
{
	private static final long serialVersionUID = 1L;

	private int lineNumber;

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}
}
