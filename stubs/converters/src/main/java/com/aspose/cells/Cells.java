package com.aspose.cells;

import java.util.ArrayList;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Stand-in (stubs/converters) for the cells of a worksheet in the commercial spreadsheet library:
 * the cells of a POI sheet by zero-based row and column. Widths are in characters of the default
 * font, pixels at 96 per inch.
 */
public class Cells
{
	private static final int PIXELS_PER_INCH = 96;
	private static final int POINTS_PER_INCH = 72;

	private final Sheet sheet;

	Cells( Sheet sheet )
	{
		this.sheet = sheet;
	}

	/**
	 * The cell at the place, or null when the file holds none there.
	 */
	public Cell checkCell( int row, int column )
	{
		Row cells = sheet.getRow( row );
		org.apache.poi.ss.usermodel.Cell cell = cells == null ? null : cells.getCell( column );
		return cell == null ? null : new Cell( cell );
	}

	/**
	 * The cell at the place, made empty when the file holds none there.
	 */
	public Cell get( int row, int column )
	{
		Row cells = sheet.getRow( row );
		if( cells == null )
			cells = sheet.createRow( row );
		org.apache.poi.ss.usermodel.Cell cell = cells.getCell( column );
		return new Cell( cell != null ? cell : cells.createCell( column ) );
	}

	/**
	 * The last column that holds a cell, even an empty one; -1 when there is none.
	 */
	public int getMaxColumn()
	{
		int max = -1;
		for( Row row : sheet )
			max = Math.max( max, row.getLastCellNum() - 1 );
		return max;
	}

	/**
	 * The last column that holds a cell with a value; -1 when there is none.
	 */
	public int getMaxDataColumn()
	{
		int max = -1;
		for( Row row : sheet )
			for( org.apache.poi.ss.usermodel.Cell cell : row )
				if( cell.getCellType() != CellType.BLANK )
					max = Math.max( max, cell.getColumnIndex() );
		return max;
	}

	/**
	 * The last row that holds a cell with a value; -1 when there is none.
	 */
	public int getMaxDataRow()
	{
		int max = -1;
		for( Row row : sheet )
			for( org.apache.poi.ss.usermodel.Cell cell : row )
				if( cell.getCellType() != CellType.BLANK )
					max = Math.max( max, row.getRowNum() );
		return max;
	}

	/**
	 * How many cells the sheet holds, empty ones included.
	 */
	public int getCount()
	{
		int count = 0;
		for( Row row : sheet )
			count += row.getPhysicalNumberOfCells();
		return count;
	}

	public double getColumnWidth( int column )
	{
		return sheet.getColumnWidth( column ) / 256.0;
	}

	public void setColumnWidth( int column, double width )
	{
		sheet.setColumnWidth( column, ( int ) Math.round( width * 256 ) );
	}

	public int getColumnWidthPixel( int column )
	{
		return Math.round( sheet.getColumnWidthInPixels( column ) );
	}

	public int getRowHeightPixel( int row )
	{
		Row cells = sheet.getRow( row );
		float points = cells == null ? sheet.getDefaultRowHeightInPoints() : cells.getHeightInPoints();
		return Math.round( points * PIXELS_PER_INCH / POINTS_PER_INCH );
	}

	/**
	 * The merged ranges of the sheet.
	 */
	public ArrayList<CellArea> getMergedCells()
	{
		ArrayList<CellArea> areas = new ArrayList<>();
		for( CellRangeAddress range : sheet.getMergedRegions() )
		{
			CellArea area = new CellArea();
			area.StartRow = range.getFirstRow();
			area.EndRow = range.getLastRow();
			area.StartColumn = range.getFirstColumn();
			area.EndColumn = range.getLastColumn();
			areas.add( area );
		}
		return areas;
	}
}
