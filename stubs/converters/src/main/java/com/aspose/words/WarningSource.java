package com.aspose.words;

/**
 * Stand-in (stubs/converters) for where a warning of the commercial word-processing library comes
 * from, as the replacement reports it.
 */
public final class WarningSource
{
	/** Laying the document out on PDF pages. */
	public static final int LAYOUT = 1;

	private WarningSource()
	{
	}
}
