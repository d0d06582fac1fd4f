package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Stand-in (stubs/converters) for a cell of the commercial spreadsheet library: a POI cell.
 */
public class Cell
{
	private final org.apache.poi.ss.usermodel.Cell cell;

	Cell( org.apache.poi.ss.usermodel.Cell cell )
	{
		this.cell = cell;
	}

	public boolean isFormula()
	{
		return cell.getCellType() == CellType.FORMULA;
	}

	/**
	 * The formula as the formula bar shows it ("=SUM(A1:A3)"); null when the cell holds none.
	 */
	public String getFormula()
	{
		return isFormula() ? "=" + cell.getCellFormula() : null;
	}

	/**
	 * The value as plain text, without its number format (a formula gives its stored result).
	 */
	public String getStringValue()
	{
		CellType type = isFormula() ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch( type )
		{
			case NUMERIC:
				return NumberToTextConverter.toText( cell.getNumericCellValue() );
			case STRING:
				return cell.getStringCellValue();
			case BOOLEAN:
				return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
			case ERROR:
				return new DataFormatter().formatCellValue( cell );
			default:
				return "";
		}
	}

	/**
	 * The value as the spreadsheet shows it, with its number format (a formula gives its stored
	 * result).
	 */
	public String getDisplayStringValue()
	{
		DataFormatter formatter = new DataFormatter();
		if( !isFormula() )
			return formatter.formatCellValue( cell );
		return formatter.formatCellValue( cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator() );
	}

	/**
	 * The shown value as HTML, in the weight, slant and underline of the cell's font.
	 */
	public String getHtmlString()
	{
		Font font = cell.getSheet().getWorkbook().getFontAt( cell.getCellStyle().getFontIndex() );
		StringBuilder html = new StringBuilder( "<span style=\"font-family:" ).append( escape( font.getFontName() ) )
				.append( ";font-size:" ).append( font.getFontHeightInPoints() ).append( "pt" );
		if( font.getBold() )
			html.append( ";font-weight:bold" );
		if( font.getItalic() )
			html.append( ";font-style:italic" );
		if( font.getUnderline() != Font.U_NONE )
			html.append( ";text-decoration:underline" );
		return html.append( "\">" ).append( escape( getDisplayStringValue() ) ).append( "</span>" ).toString();
	}

	private static String escape( String text )
	{
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
	}

	public Style getStyle()
	{
		return new Style( cell.getCellStyle(), cell.getSheet().getWorkbook() );
	}

	/**
	 * The style the cell is shown with; the replacement applies no conditional formats, so it is
	 * the cell's own style.
	 */
	public Style getDisplayStyle()
	{
		return getStyle();
	}
}
