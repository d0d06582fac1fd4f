/*
 * Declares the table operations that presenters call, so they can drive a cell table through this
 * interface alone: it takes rows as HasData, reports and changes the sort order, and adds, inserts
 * and removes columns.
 */
package com.welvitro.ccollab.webclient.common.cell;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.view.client.HasData;

/**
 * The part of a cell table that presenters work with: its data and its columns.
 */
public interface IsCellTable<T> extends HasData<T>
{
	/**
	 * The returned registration removes the sort handler again.
	 */
	HandlerRegistration addColumnSortHandler(ColumnSortEvent.Handler handler);

	ColumnSortList getColumnSortList();

	/**
	 * @return the column's index, or -1 where the table does not show the column
	 */
	int getColumnIndex(Column<T, ?> column);

	void addColumn(Column<T, ?> column, String headerString);

	/**
	 * The three insertColumn forms differ only in the header: none, plain text, or HTML already
	 * made safe.
	 */
	void insertColumn(int beforeIndex, Column<T, ?> column);

	void insertColumn(int beforeIndex, Column<T, ?> column, String headerString);

	void insertColumn(int beforeIndex, Column<T, ?> column, SafeHtml headerHtml);

	void removeColumn(Column<T, ?> column);
}
