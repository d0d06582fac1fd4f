package com.aspose.slides;

/**
 * Stand-in (stubs/converters) for a warning of the commercial presentation library: a
 * {@link WarningType} constant and a text for the log.
 */
public interface IWarningInfo
{
	int getWarningType();

	String getDescription();
}
