package com.aspose.words;

/**
 * Stand-in (stubs/converters) for a warning of the commercial word-processing library: a
 * {@link WarningType} and a {@link WarningSource} constant, and a text for the log.
 */
public class WarningInfo
{
	private final int warningType;
	private final int source;
	private final String description;

	WarningInfo( int warningType, int source, String description )
	{
		this.warningType = warningType;
		this.source = source;
		this.description = description;
	}

	public int getWarningType()
	{
		return warningType;
	}

	public int getSource()
	{
		return source;
	}

	public String getDescription()
	{
		return description;
	}
}
