/*
 * Carries a spreadsheet cell across row differences so that it lands on the matching cell of the
 * other version. The code is static and keeps no state.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.diffs.Diff;

/**
 * What the spreadsheet views of the client and the server share: carrying a cell over from the
 * other version of a sheet.
 */
public abstract class AbstractWorksheetPresenter
{
	/**
	 * The cell of the other version that stands where the given cell of the previous version
	 * stands, by the differences between the rows of the two versions (rows and columns numbered
	 * from 0). A cell in deleted rows goes to the row where the deletion happened; the column is
	 * kept within the sheet's columns.
	 */
	public static CellLocator promote(CellLocator cellLocator, int numCols, List<Diff> diffs)
	{
		int row = cellLocator.getRow();
		int shift = 0;
		for (Diff diff : diffs)
		{
			// A diff that ends at or before the row moves the row by inserted minus deleted lines,
			// so a pure insertion at the row also pushes it down. For example, row 10 after
			// {prevStart 2, deleted 1, inserted 3} becomes 12.
			if (diff.prevStartIdx + diff.getLinesDeleted() <= row)
				shift += diff.getLinesInserted() - diff.getLinesDeleted();
			else if (diff.prevStartIdx <= row)
				return new CellLocator(cellLocator.getSheet(), clampColumn(cellLocator.getColumn(), numCols), diff.currStartIdx);
		}
		return new CellLocator(cellLocator.getSheet(), clampColumn(cellLocator.getColumn(), numCols), row + shift);
	}

	private static int clampColumn(int column, int numCols)
	{
		// With numCols 5, column 7 becomes 4; with no columns, the column is kept as is.
		return numCols > 0 ? Math.min(column, numCols - 1) : column;
	}
}
