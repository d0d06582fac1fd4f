/*
 * Holds a column title that is set once at construction and never changed.
 */
package com.welvitro.extjs.grid;

public class GridColumn
{
	public GridColumn(String title)
	{
		this.title = title;
	}
	
	public String getTitle()
	{
		return title;
	}

    private final String title;
}
