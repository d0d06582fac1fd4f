/*
 * Adapts a CellTable to the IsCellTable interface by forwarding every method to it unchanged, so
 * presenters can work with the table through that interface. Wrappers are made through create,
 * which casts the table to whatever row type the caller asks for. The cast is not checked, so a
 * wrong type shows only when rows are used. Two wrappers of one table are equal and hash alike, so
 * collections of displays treat them as one.
 */
package com.welvitro.ccollab.webclient.common.cell;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.Range;
import com.google.gwt.view.client.RangeChangeEvent;
import com.google.gwt.view.client.RowCountChangeEvent;
import com.google.gwt.view.client.SelectionModel;

import java.util.List;

/**
 * Lets a presenter use a view's {@link CellTable} as an {@link IsCellTable}; every call goes to the
 * table.
 */
public class CellTableWrapper<T> implements IsCellTable<T>
{
	/**
	 * The only state: every method reads it and nothing replaces it.
	 */
	private final CellTable<T> table;

	/**
	 * Private, so wrappers are made only through create.
	 */
	private CellTableWrapper(CellTable<T> table)
	{
		this.table = table;
	}

	/**
	 * The row type is the caller's to choose: views hand out their table under the type their
	 * presenter asks for.
	 */
	@SuppressWarnings("unchecked")
	public static <T> IsCellTable<T> create(CellTable<?> table)
	{
		return new CellTableWrapper<T>((CellTable<T>) table);
	}

	/**
	 * Views wrap their table anew on each call, so wrappers of one table are equal: a data provider
	 * finds the display it was given when a presenter removes it through another wrapper.
	 */
	@Override
	public boolean equals(Object other)
	{
		// Compares the tables by identity, not by their equals.
		return other instanceof CellTableWrapper && ((CellTableWrapper<?>) other).table == table;
	}

	@Override
	public int hashCode()
	{
		// Built from the table alone, so wrappers that are equal hash alike.
		return table.hashCode();
	}

	@Override
	public HandlerRegistration addColumnSortHandler(ColumnSortEvent.Handler handler)
	{
		return table.addColumnSortHandler(handler);
	}

	@Override
	public ColumnSortList getColumnSortList()
	{
		return table.getColumnSortList();
	}

	@Override
	public int getColumnIndex(Column<T, ?> column)
	{
		return table.getColumnIndex(column);
	}

	@Override
	public void addColumn(Column<T, ?> column, String headerString)
	{
		table.addColumn(column, headerString);
	}

	@Override
	public void insertColumn(int beforeIndex, Column<T, ?> column)
	{
		// beforeIndex counts from 0 over the table's current columns; inserting at getColumnIndex
		// of a column puts the new column before it.
		table.insertColumn(beforeIndex, column);
	}

	@Override
	public void insertColumn(int beforeIndex, Column<T, ?> column, String headerString)
	{
		table.insertColumn(beforeIndex, column, headerString);
	}

	@Override
	public void insertColumn(int beforeIndex, Column<T, ?> column, SafeHtml headerHtml)
	{
		table.insertColumn(beforeIndex, column, headerHtml);
	}

	@Override
	public void removeColumn(Column<T, ?> column)
	{
		table.removeColumn(column);
	}

	@Override
	public SelectionModel<? super T> getSelectionModel()
	{
		return table.getSelectionModel();
	}

	@Override
	public T getVisibleItem(int indexOnPage)
	{
		// indexOnPage counts from the start of the visible range, not from the first row of the
		// data.
		return table.getVisibleItem(indexOnPage);
	}

	@Override
	public int getVisibleItemCount()
	{
		return table.getVisibleItemCount();
	}

	@Override
	public Iterable<T> getVisibleItems()
	{
		return table.getVisibleItems();
	}

	@Override
	public void setRowData(int start, List<? extends T> values)
	{
		// start is an absolute row index: with a visible range starting at 20, setRowData(20,
		// rows) fills the first rows of the page.
		table.setRowData(start, values);
	}

	@Override
	public void setSelectionModel(SelectionModel<? super T> selectionModel)
	{
		table.setSelectionModel(selectionModel);
	}

	@Override
	public void setVisibleRangeAndClearData(Range range, boolean forceRangeChangeEvent)
	{
		// Drops the table's rows and moves its range; with forceRangeChangeEvent true, range
		// handlers hear of it even when the range is unchanged.
		table.setVisibleRangeAndClearData(range, forceRangeChangeEvent);
	}

	@Override
	public HandlerRegistration addCellPreviewHandler(CellPreviewEvent.Handler<T> handler)
	{
		return table.addCellPreviewHandler(handler);
	}

	@Override
	public HandlerRegistration addRangeChangeHandler(RangeChangeEvent.Handler handler)
	{
		return table.addRangeChangeHandler(handler);
	}

	@Override
	public HandlerRegistration addRowCountChangeHandler(RowCountChangeEvent.Handler handler)
	{
		return table.addRowCountChangeHandler(handler);
	}

	@Override
	public int getRowCount()
	{
		return table.getRowCount();
	}

	@Override
	public Range getVisibleRange()
	{
		return table.getVisibleRange();
	}

	@Override
	public boolean isRowCountExact()
	{
		return table.isRowCountExact();
	}

	@Override
	public void setRowCount(int count)
	{
		// A count set this way is taken as exact.
		table.setRowCount(count);
	}

	@Override
	public void setRowCount(int count, boolean isExact)
	{
		table.setRowCount(count, isExact);
	}

	@Override
	public void setVisibleRange(int start, int length)
	{
		// start and length describe the page: 40 and 20 show rows 40 to 59.
		table.setVisibleRange(start, length);
	}

	@Override
	public void setVisibleRange(Range range)
	{
		table.setVisibleRange(range);
	}

	@Override
	public void fireEvent(GwtEvent<?> event)
	{
		// Events fired here reach the table's handlers, including those added through this
		// wrapper.
		table.fireEvent(event);
	}
}
