/*
 * Each lookup builds a fresh Border from one side of the POI style. XSSF styles give the colour's
 * RGB; HSSF workbooks look up the indexed colour in the palette.
 */
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;

/**
 * Stand-in (stubs/converters) for the borders of a cell style in the commercial spreadsheet
 * library: the four sides of a POI cell style. A side without a colour of its own is black.
 */
public class BorderCollection
{
	private static final int BLACK = 0xff000000;

	private final CellStyle style;
	private final Workbook workbook;

	BorderCollection( CellStyle style, Workbook workbook )
	{
		this.style = style;
		this.workbook = workbook;
	}

	/**
	 * The border on the side, a {@link BorderType} constant.
	 */
	public Border getByBorderType( int borderType )
	{
		switch( borderType )
		{
			case BorderType.TOP_BORDER:
				return border( style.getBorderTop(), XSSFCellBorder.BorderSide.TOP, style.getTopBorderColor() );
			case BorderType.RIGHT_BORDER:
				return border( style.getBorderRight(), XSSFCellBorder.BorderSide.RIGHT, style.getRightBorderColor() );
			case BorderType.BOTTOM_BORDER:
				return border( style.getBorderBottom(), XSSFCellBorder.BorderSide.BOTTOM, style.getBottomBorderColor() );
			case BorderType.LEFT_BORDER:
				return border( style.getBorderLeft(), XSSFCellBorder.BorderSide.LEFT, style.getLeftBorderColor() );
			default:
				// Diagonal sides, which the library's collection also serves, throw here.
				throw new IllegalArgumentException( "No border side " + borderType );
		}
	}

	private Border border( BorderStyle lineStyle, XSSFCellBorder.BorderSide side, short colorIndex )
	{
		int argb = BLACK;
		if( style instanceof XSSFCellStyle )
		{
			XSSFColor color = ( ( XSSFCellStyle ) style ).getBorderColor( side );
			byte[] rgb = color == null ? null : color.getRGB();
			if( rgb != null )
				argb = BLACK | ( rgb[0] & 0xff ) << 16 | ( rgb[1] & 0xff ) << 8 | rgb[2] & 0xff;
		}
		else if( workbook instanceof HSSFWorkbook )
		{
			HSSFColor color = ( ( HSSFWorkbook ) workbook ).getCustomPalette().getColor( colorIndex );
			if( color != null )
			{
				short[] rgb = color.getTriplet();
				argb = BLACK | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
			}
		}
		return new Border( lineStyle.getCode(), new Color( argb ) );
	}
}
