package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stand-in (stubs/converters) for a cell style of the commercial spreadsheet library: a POI cell
 * style. Alignments are POI's HorizontalAlignment and VerticalAlignment codes.
 */
public class Style
{
	private final CellStyle style;
	private final Workbook workbook;

	Style( CellStyle style, Workbook workbook )
	{
		this.style = style;
		this.workbook = workbook;
	}

	/**
	 * The text rotation in degrees, -90 to 90 (255: letters stacked top to bottom).
	 */
	public int getRotationAngle()
	{
		return style.getRotation();
	}

	public int getHorizontalAlignment()
	{
		return style.getAlignment().getCode();
	}

	public int getVerticalAlignment()
	{
		return style.getVerticalAlignment().getCode();
	}

	public BorderCollection getBorders()
	{
		return new BorderCollection( style, workbook );
	}
}
