/*
 * A read-only side, unlike the library's Border, which also has setters.
 */
package com.aspose.cells;

/**
 * Stand-in (stubs/converters) for one border side of a cell in the commercial spreadsheet
 * library. Line styles are POI's BorderStyle codes: 0 none, 1 thin, 2 medium, 3 dashed, 4 dotted,
 * 5 thick, 6 double, 7 hair, 8 medium dashed, 9 dash-dot, 10 medium dash-dot, 11 dash-dot-dot,
 * 12 medium dash-dot-dot, 13 slanted dash-dot.
 */
public class Border
{
	private final int lineStyle;
	private final Color color;

	Border( int lineStyle, Color color )
	{
		this.lineStyle = lineStyle;
		this.color = color;
	}

	public int getLineStyle()
	{
		return lineStyle;
	}

	public Color getColor()
	{
		return color;
	}
}
