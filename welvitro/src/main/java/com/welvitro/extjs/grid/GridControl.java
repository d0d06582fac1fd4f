package com.welvitro.extjs.grid;

import com.welvitro.extjs.AbstractExtJsControl;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.ArrayList;

public class GridControl extends AbstractExtJsControl
{
	/**
	 * Create a Javascipt rendering (the ExtJS "TableGrid" object) of an existing HTML table into a grid,
	 * requires access to the table using a html/css id.
	 */
	public static void printTableGridConversion(HtmlWriter out, String tableId) throws IOException
	{
        out.printJavaScriptStart();
        out.println("new Ext.grid.TableGrid(\"" + tableId + "\").render();");
        out.printJavaScriptEnd();
	}
	
	public GridControl(String containerId)
	{
		super(containerId);
	}
	
	/**
	 * Columns keep their insertion order.
	 */
	public void addColumn(GridColumn column)
	{
		columns.add(column);
	}

    @Override
    public void emit(HtmlWriter out) throws IOException
    {
		out.println("<i>grid control not implemented yet</i>");
    }

    private final ArrayList<GridColumn> columns = new ArrayList<>(16);
}
