package com.welvitro.html.form;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to aid in the display of tables of inputs.
 */
public class InputTable
{
	/**
	 * Stays null until setHeaders is called, so getHeaders must not be called before that.
	 */
	private Row headers;

	private List<Row> rows = new ArrayList<Row>();

	private int numColumns;

	private List<IFormInput> allInputs = new ArrayList<IFormInput>();

	/**
	 * Creates a new table with the specified number of columns.
	 * 
	 * @param numColumns
	 *          the number of columns in the table
	 */
	public InputTable( int numColumns )
	{
		this.numColumns = numColumns;
	}

	/**
	 * Returns all the rows in this table.
	 * 
	 * @return all the rows in this table.
	 */
	public List<Row> getRows()
	{
		// This is the live internal list. Changes to it are not reflected in allInputs.
		return rows;
	}

	/**
	 * Returns all the table headers (row 0) in this table.
	 * 
	 * @return all the table headers (row 0) in this table.
	 */
	public List<IFormInput> getHeaders()
	{
		return headers.getInputs();
	}

	/**
	 * Sets the table headers to the specified list of inputs.
	 * 
	 * @param headers
	 *          the table headers to the specified list of inputs.
	 */
	public void setHeaders( List<IFormInput> headers )
	{
		this.headers = new Row( headers );
	}

	/**
	 * Adds a row of inputs to this table. The number of inputs must match the
	 * number of columns specified when creating this table.
	 * 
	 * @param row
	 *          the row of inputs to add to the table
	 */
	public void addRow( List<IFormInput> row )
	{
		// A row whose size differs from numColumns is dropped without notice, leaving rows and
		// allInputs unchanged.
		if ( row.size() != numColumns )
			return;

		// The row keeps the caller's list, while allInputs copies its elements now. Later edits to
		// that list reach the row but not allInputs.
		rows.add( new Row( row ) );
		allInputs.addAll( row );
	}

	/**
	 * Returns all the inputs in the table (excluding the headers).
	 * 
	 * @return all the inputs in the table (excluding the headers).
	 */
	public List<IFormInput> getAllInputs()
	{
		return allInputs;
	}

	/**
	 * Returns the number of columns in the table.
	 * 
	 * @return the number of columns in the table.
	 */
	public int getNumColumns()
	{
		return numColumns;
	}

	/**
	 * This class represents a row in the table.
	 */
	public static class Row
	{
		private List<IFormInput> inputs;

		/**
		 * Creates a new table row with the given inputs.
		 * 
		 * @param inputs
		 *          the inputs in this row
		 */
		Row( List<IFormInput> inputs )
		{
			this.inputs = inputs;
		}

		/**
		 * Returns the inputs in this row.
		 * 
		 * @return the inputs in this row.
		 */
		public List<IFormInput> getInputs()
		{
			return inputs;
		}

		/**
		 * Sets the inputs in this row.
		 * 
		 * @param inputs
		 *          the inputs in this row.
		 */
		public void setInputs( List<IFormInput> inputs )
		{
			// Replaces the inputs without updating allInputs and without checking the column
			// count.
			this.inputs = inputs;
		}

	}
}
