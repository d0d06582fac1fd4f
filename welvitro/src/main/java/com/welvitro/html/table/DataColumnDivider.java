/*
 * Adds only constructors, so it renders and aligns exactly like DataColumn.
 */
package com.welvitro.html.table;

public class DataColumnDivider extends DataColumn {

    public DataColumnDivider()
    {
        super();
    }
    
    public DataColumnDivider(String title)
    {
        super(title);
    }
    
}
