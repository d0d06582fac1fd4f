/*
 * Carries one sheet's name, size and row differences, plus three rendered HTML tables: the cell
 * grid and the separate row and column headers.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.List;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.diffs.Diff;

/**
 * How two versions of a sheet differ, rendered as HTML tables.
 */
public interface IWorksheetDiff extends Serializable
{
	String getName();

	int getNumRows();

	int getNumCols();

	/** The differences between the rows of the two versions. */
	List<Diff> getDiffs();

	SafeHtml getTableHtml();

	SafeHtml getRowHeaderTableHtml();

	SafeHtml getColHeaderTableHtml();
}
