package com.aspose.words;

/**
 * Stand-in (stubs/converters) for the warning kinds of the commercial word-processing library, as
 * the replacement reports them.
 */
public final class WarningType
{
	/** A font that the document asks for is not installed; another one draws its text. */
	public static final int FONT_SUBSTITUTION = 1;

	private WarningType()
	{
	}
}
