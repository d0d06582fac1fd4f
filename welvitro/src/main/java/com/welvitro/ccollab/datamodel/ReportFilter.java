/*
 * Holds one row of reportfilter, read at the cursor and never changed afterwards.
 * ReportTemplate.find reads these rows and hands each one to the loaded template whose id is in
 * column 1.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A filter of a stored report (table reportfilter): the report parameter it sets, its title, the
 * class of the filter (an IFilter of package report) and its default value.
 */
public class ReportFilter
{
    static final String COLUMNS = "f.reportfilter_templateid, f.reportfilter_title, f.reportfilter_parametername, f.reportfilter_classname, "
                                  + "f.reportfilter_defaultvalue";

    private final String title;
    private final String parameterName;
    private final String className;
    private final String defaultValue;

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    ReportFilter( ResultSet rs ) throws SQLException
    {
        this.title = rs.getString( 2 );
        this.parameterName = rs.getString( 3 );
        this.className = rs.getString( 4 );
        this.defaultValue = rs.getString( 5 );
    }

    public String getTitle()
    {
        return title;
    }

    public String getParameterName()
    {
        return parameterName;
    }

    public String getClassName()
    {
        return className;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }
}
