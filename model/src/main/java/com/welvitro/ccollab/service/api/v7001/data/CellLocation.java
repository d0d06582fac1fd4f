/*
 * Names one cell by sheet, row and column within the file version that OverallLocation carries.
 */
package com.welvitro.ccollab.service.api.v7001.data;

/**
 * A cell of a spreadsheet version.
 */
public class CellLocation extends OverallLocation
{
	private static final long serialVersionUID = 1L;

	private String sheet;
	/**
	 * Plain ints, so an unset row or column reads as 0, not null, unlike the Integer IDs of the
	 * parent classes.
	 */
	private int row;
	private int column;

	public String getSheet()
	{
		return sheet;
	}

	public void setSheet(String sheet)
	{
		this.sheet = sheet;
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}
}
