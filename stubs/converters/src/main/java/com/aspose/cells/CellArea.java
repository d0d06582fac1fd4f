package com.aspose.cells;

/**
 * Stand-in (stubs/converters) for a cell range of the commercial spreadsheet library: zero-based
 * first and last row and column, both inclusive.
 */
public class CellArea
{
	public int StartRow;
	public int EndRow;
	public int StartColumn;
	public int EndColumn;
}
