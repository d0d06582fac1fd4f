/*
 * Loads stored reports through find, which runs one query for the template rows and a second query
 * for every filter row. Each filter is attached to every loaded template with the same id. In
 * memory the templates only change through addReportFilter, which find uses while it builds the
 * list. write rewrites the template row from the fields. The date flag is stored as Engine.CHAR_Y
 * or CHAR_N and the category as the enum constant's name, and both are converted the same way when
 * read and when written.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stored report (table reporttemplate): its design (a file of the report designs), title,
 * description and category, whether it is run for a period (start and end date), and its
 * filters. The data model ships the templates.
 */
public class ReportTemplate extends EngineObjectBase
{
    /** The groups the report catalogue lists the stored reports in. */
    public enum Category
    {
        USERS( "Users" ),
        CHANGELISTS( "Changelists" );

        private final String title;

        Category( String title )
        {
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }
    }

    /**
     * The order matters: the ResultSet constructor reads positions 1 to 6 in this order.
     */
    static final String COLUMNS = "t.reporttemplate_id, t.reporttemplate_title, t.reporttemplate_description, t.reporttemplate_category, "
                                  + "t.reporttemplate_filename, t.reporttemplate_datefiltered";

    private final Integer id;
    private final String title;
    private final String description;
    private final Category category;
    private final String filename;
    private final boolean dateFiltered;
    /**
     * Filled by find after construction, in reportfilter_id order; getReportFilters hands out a
     * read-only view of it, so callers can't add to it.
     */
    private final List<ReportFilter> filters = new ArrayList<ReportFilter>();

    /** Reads the row at the cursor (columns as COLUMNS lists them); the filters are added by the engine. */
    ReportTemplate( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.title = rs.getString( 2 );
        this.description = rs.getString( 3 );
        // valueOf needs the stored text to match a constant's name exactly, e.g. "USERS"; any
        // other text throws IllegalArgumentException and stops the load.
        this.category = Category.valueOf( rs.getString( 4 ) );
        this.filename = rs.getString( 5 );
        // Only text equal to CHAR_Y gives true; CHAR_N, null or any other text gives false.
        this.dateFiltered = Engine.CHAR_Y.toString().equals( rs.getString( 6 ) );
    }

    void addReportFilter( ReportFilter filter )
    {
        filters.add( filter );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public Category getCategory()
    {
        return category;
    }

    /** The file name of the report's design, e.g. "userlist.rptdesign". */
    public String getFilename()
    {
        return filename;
    }

    public Boolean isDateFiltered()
    {
        return dateFiltered;
    }

    /** The report's filters, in their order. */
    public List<ReportFilter> getReportFilters()
    {
        return Collections.unmodifiableList( filters );
    }

    /** Writes the template's row as it is (its filters are not written). */
    @Override
    void write( Connection connection ) throws SQLException
    {
        try ( PreparedStatement update = connection.prepareStatement(
            "UPDATE reporttemplate SET reporttemplate_title = ?, reporttemplate_description = ?, reporttemplate_category = ?, "
            + "reporttemplate_filename = ?, reporttemplate_datefiltered = ? WHERE reporttemplate_id = ?" ) )
        {
            update.setString( 1, title );
            update.setString( 2, description );
            update.setString( 3, category.name() );
            update.setString( 4, filename );
            // Writes the flag back in the same form the constructor reads it.
            update.setString( 5, ( dateFiltered ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
            update.setInt( 6, id );
            update.executeUpdate();
        }
    }

    /** The templates the condition (with its value, when not null) finds, by category and id, with their filters. */
    static List<ReportTemplate> find( Engine engine, String condition, Object value ) throws SQLException
    {
        final List<ReportTemplate> result = new ArrayList<ReportTemplate>();
        final Connection connection = engine.getImplData().getConnection();
        try ( PreparedStatement query = connection.prepareStatement(
            "SELECT " + COLUMNS + " FROM reporttemplate t" + condition + " ORDER BY t.reporttemplate_category, t.reporttemplate_id" ) )
        {
            // A null value means the condition has no placeholder, so nothing is bound.
            if ( value != null )
                query.setObject( 1, value );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new ReportTemplate( engine, rs ) );
            }
        }
        // Every filter row is read, not just the rows of the templates found; a row whose template
        // id matches no loaded template is skipped.
        try ( PreparedStatement query = connection.prepareStatement(
            "SELECT " + ReportFilter.COLUMNS + " FROM reportfilter f ORDER BY f.reportfilter_id" );
              ResultSet rs = query.executeQuery() )
        {
            // Each filter row is compared with every loaded template, so the work grows with
            // templates times filters; because rows come in id order, each template's list keeps
            // that order.
            while ( rs.next() )
                for ( ReportTemplate template : result )
                    if ( template.id == rs.getInt( 1 ) )
                        template.addReportFilter( new ReportFilter( rs ) );
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "report template " + id + " (" + title + ")";
    }
}
