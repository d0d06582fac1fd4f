package com.aspose.cells;

/**
 * Stand-in (stubs/converters) for the border sides of the commercial spreadsheet library.
 */
public final class BorderType
{
	public static final int TOP_BORDER = 1;
	public static final int RIGHT_BORDER = 2;
	public static final int BOTTOM_BORDER = 3;
	public static final int LEFT_BORDER = 4;

	private BorderType()
	{
	}
}
