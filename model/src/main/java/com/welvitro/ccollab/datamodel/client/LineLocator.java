/*
 * Locator for a line number; it sorts after locators of earlier LocatorType constants and by
 * number among lines, and its equality and hash use only the number.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * A line of a text file, numbered from 1.
 */
public class LineLocator implements ILocator
{
	private static final long serialVersionUID = 1L;

	private int lineNumber;

	/** For GWT-RPC. */
	protected LineLocator()
	{
	}

	public LineLocator(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	@Override
	public LocatorType getType()
	{
		return LocatorType.LINE;
	}

	@Override
	public int compareTo(ILocator other)
	{
		int byType = getType().compareTo(other.getType());
		if (byType != 0)
			return byType;
		int otherLine = ((LineLocator) other).lineNumber;
		return lineNumber < otherLine ? -1 : (lineNumber == otherLine ? 0 : 1);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof LineLocator && ((LineLocator) obj).lineNumber == lineNumber;
	}

	@Override
	public int hashCode()
	{
		return lineNumber;
	}

	@Override
	public String toString()
	{
		return "Line " + lineNumber;
	}
}
