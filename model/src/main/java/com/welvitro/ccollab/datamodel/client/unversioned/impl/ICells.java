package com.welvitro.ccollab.datamodel.client.unversioned.impl;

/** The cells of a worksheet read from a spreadsheet file, by zero-based row and column. */
public interface ICells
{
	/** The index of the last row that holds data, or -1 when the worksheet is empty. */
	int getMaxDataRow();

	/** The index of the last column that holds data, or -1 when the worksheet is empty. */
	int getMaxDataColumn();

	/** The cell at the row and column, or null when it was never written. */
	ICell checkCell(int row, int column);
}
