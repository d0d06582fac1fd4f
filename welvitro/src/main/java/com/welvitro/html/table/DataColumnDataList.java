/*
 * Adds only constructors, so values render exactly as in DataColumn, as plain strings.
 */
package com.welvitro.html.table;

/**
 * Column Holding DataList Objects
 */
public class DataColumnDataList extends DataColumn {

    public DataColumnDataList()
    {
        super();
    }
    
    public DataColumnDataList(String title)
    {
        super(title);
    }
   
}
