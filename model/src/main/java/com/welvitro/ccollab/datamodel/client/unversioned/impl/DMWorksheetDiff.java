/*
 * Carries one sheet's comparison: its name, its row and column counts, the row differences as Diff
 * objects, and three pieces of rendered HTML for the body and the row and column headers. The
 * values are stored exactly as given and read back through getters, as one serializable object.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.diffs.Diff;

/**
 * How two versions of a sheet differ, rendered as HTML tables, with the differences of the rows.
 */
public class DMWorksheetDiff implements IWorksheetDiff, Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * numRows and numCols are stored as given; nothing here checks them against the tables or the
	 * diffs.
	 */
	private int numRows;
	private int numCols;
	private ArrayList<Diff> diffs;
	private SafeHtml tableHtml;
	private SafeHtml rowHeaderTableHtml;
	private SafeHtml colHeaderTableHtml;

	/** For GWT-RPC. */
	protected DMWorksheetDiff()
	{
	}

	public DMWorksheetDiff(String name, int numRows, int numCols, ArrayList<Diff> diffs, SafeHtml tableHtml,
			SafeHtml rowHeaderTableHtml, SafeHtml colHeaderTableHtml)
	{
		this.name = name;
		this.numRows = numRows;
		this.numCols = numCols;
		this.diffs = diffs;
		this.tableHtml = tableHtml;
		this.rowHeaderTableHtml = rowHeaderTableHtml;
		this.colHeaderTableHtml = colHeaderTableHtml;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getNumRows()
	{
		return numRows;
	}

	@Override
	public int getNumCols()
	{
		return numCols;
	}

	/**
	 * Returns the stored list itself, so edits made through it change this diff.
	 */
	@Override
	public ArrayList<Diff> getDiffs()
	{
		return diffs;
	}

	@Override
	public SafeHtml getTableHtml()
	{
		return tableHtml;
	}

	@Override
	public SafeHtml getRowHeaderTableHtml()
	{
		return rowHeaderTableHtml;
	}

	@Override
	public SafeHtml getColHeaderTableHtml()
	{
		return colHeaderTableHtml;
	}
}
