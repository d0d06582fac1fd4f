package com.aspose.slides;

/**
 * Stand-in (stubs/converters) for the warning kinds of the commercial presentation library, as
 * the replacement reports them.
 */
public final class WarningType
{
	/** A font that the presentation asks for is not installed; another one draws its text. */
	public static final int FONT_SUBSTITUTION = 1;

	private WarningType()
	{
	}
}
