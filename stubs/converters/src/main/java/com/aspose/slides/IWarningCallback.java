package com.aspose.slides;

/**
 * Stand-in (stubs/converters) for the warning callback of the commercial presentation library:
 * told of each problem met while a presentation is saved. What it returns is not used.
 */
public interface IWarningCallback
{
	int warning( IWarningInfo warningInfo );
}
