/*
 * A cell locator with no setters whose equals, hashCode and compareTo all use the same three
 * values, so equal cells sort together and hash alike. All three call sheet's methods directly, so
 * sheet must not be null.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * A cell of a spreadsheet: its sheet, column and row (numbered as the spreadsheet viewer numbers
 * them).
 */
public class CellLocator implements ILocator
{
	private static final long serialVersionUID = 1L;

	private String sheet;
	private int column;
	private int row;

	/** For GWT-RPC. */
	protected CellLocator()
	{
	}

	public CellLocator(String sheet, int column, int row)
	{
		this.sheet = sheet;
		this.column = column;
		this.row = row;
	}

	public String getSheet()
	{
		return sheet;
	}

	public int getColumn()
	{
		return column;
	}

	public int getRow()
	{
		return row;
	}

	@Override
	public LocatorType getType()
	{
		return LocatorType.CELL;
	}

	/** Ordered by sheet, then row, then column. */
	@Override
	public int compareTo(ILocator other)
	{
		int result = getType().compareTo(other.getType());
		if (result != 0)
			return result;
		// The cast assumes that any locator of type CELL is a CellLocator.
		CellLocator cell = (CellLocator) other;
		// Sheets compare as strings, so "Sheet10" sorts before "Sheet2".
		result = sheet.compareTo(cell.sheet);
		if (result == 0)
			result = Integer.compare(row, cell.row);
		if (result == 0)
			result = Integer.compare(column, cell.column);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CellLocator))
			return false;
		CellLocator cell = (CellLocator) obj;
		return sheet.equals(cell.sheet) && row == cell.row && column == cell.column;
	}

	@Override
	public int hashCode()
	{
		return (sheet.hashCode() * 31 + row) * 31 + column;
	}

	@Override
	public String toString()
	{
		// Example: new CellLocator("Data", 2, 5) gives "Sheet Data, row 5, column 2".
		return "Sheet " + sheet + ", row " + row + ", column " + column;
	}
}
