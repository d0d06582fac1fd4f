/*
 * Extends the list sort handler so that any column sorts without a comparator set up front. At
 * each sort it takes the provider's current list and gives a column that lacks a comparator a
 * natural-order one. Each comparator wraps value comparison in a row comparator that reads each
 * row's column value and orders nulls first.
 */
package com.welvitro.ccollab.webclient.common.cell;

import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.view.client.ListDataProvider;

import java.util.Comparator;

/**
 * Sorts the list of a data provider by the values of the sorted column. Values are compared with
 * the comparator set for the column, or else in their natural order (values that are not
 * comparable by their string form); null values come first.
 */
public class DefaultColumnSortHandler<T> extends ColumnSortEvent.ListHandler<T>
{
	private final ListDataProvider<T> dataProvider;

	public DefaultColumnSortHandler(ListDataProvider<T> dataProvider)
	{
		// The list passed here is only a start; onColumnSort replaces it.
		super(dataProvider.getList());
		this.dataProvider = dataProvider;
	}

	/**
	 * Sorts the column by comparing its values with the given comparator.
	 */
	public <C> void setCustomComparator(Column<T, C> column, Comparator<? super C> comparator)
	{
		setComparator(column, onValues(column, comparator));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onColumnSort(ColumnSortEvent event)
	{
		// The provider may have been given a new list since this handler was made.
		setList(dataProvider.getList());
		Column<T, Object> column = (Column<T, Object>) event.getColumn();
		// A comparator, once set, is kept, so a custom one set earlier is never overwritten.
		if (column != null && getComparator(column) == null)
		{
			setComparator(column, onValues(column, NATURAL));
		}
		super.onColumnSort(event);
	}

	private static <T, C> Comparator<T> onValues(final Column<T, C> column, final Comparator<? super C> comparator)
	{
		return new Comparator<T>()
		{
			@Override
			public int compare(T row1, T row2)
			{
				C value1 = column.getValue(row1);
				C value2 = column.getValue(row2);
				if (value1 == null || value2 == null)
				{
					// Both null gives 0, a null first value gives -1, and a null second value
					// gives 1.
					return value1 == null ? (value2 == null ? 0 : -1) : 1;
				}
				return comparator.compare(value1, value2);
			}
		};
	}

	private static final Comparator<Object> NATURAL = new Comparator<Object>()
	{
		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public int compare(Object value1, Object value2)
		{
			// Comparables of the same class use compareTo; others, such as Integer 10 and Long 9,
			// compare as strings, so "10" comes before "9".
			if (value1 instanceof Comparable && value1.getClass() == value2.getClass())
			{
				return ((Comparable) value1).compareTo(value2);
			}
			return value1.toString().compareTo(value2.toString());
		}
	};
}
