/*
 * Adds only constructors, so cells render exactly as DataColumn's string handling does.
 */
package com.welvitro.html.table;

/**
 * IDataColumn for data table objects
 */
public class DataColumnDataTable extends DataColumn {

    public DataColumnDataTable()
    {
        super();
    }
    
    public DataColumnDataTable(String title)
    {
        super(title);
    }
   
}
