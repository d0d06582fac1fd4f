package com.aspose.diagram;

/**
 * Stand-in (stubs/converters) for the warning kinds of the commercial diagram library (module
 * diagram re-creates parts of that library but not this class).
 */
public final class WarningType
{
	/** A font that the drawing asks for is not installed; another one draws its text. */
	public static final int FONT_SUBSTITUTION = 1;

	private WarningType()
	{
	}
}
