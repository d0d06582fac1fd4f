package com.aspose.cells;

/**
 * Stand-in (stubs/converters) for a colour of the commercial spreadsheet library: alpha, red,
 * green and blue. Its text is "Color@" and the eight hex digits aarrggbb, e.g. "Color@ff00ff00"
 * for opaque green.
 */
public class Color
{
	private final int argb;

	Color( int argb )
	{
		this.argb = argb;
	}

	@Override
	public String toString()
	{
		return String.format( "Color@%08x", argb );
	}
}
