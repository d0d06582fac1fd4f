/*
 * Holds one row of table externallink and writes it back. The ResultSet constructor reads the
 * columns in COLUMNS order, the setters change only fields, and write, called through the engine's
 * save, inserts when no id is known yet and updates otherwise. delete bypasses the engine's save:
 * it removes the row at once, then tells the engine to forget the object.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An automatic link (table externallink): text of reviews that matches the regular expression
 * becomes a link to the URL format, with the tool tip. Links an administrator makes have remote
 * system 0; links of a remote system name its id. Review templates may disable links.
 */
public class ExternalLink extends EngineObjectBase
{
    /**
     * Aliased to l, so a query selecting these must name table externallink as l; the ResultSet
     * constructor depends on this column order.
     */
    static final String COLUMNS = "l.externallink_id, l.externallink_title, l.externallink_regex, l.externallink_casesensitive, "
                                  + "l.externallink_urlformat, l.externallink_tooltip, l.externallink_remotesystemid";

    private Integer id;
    private String title;
    private String regex;
    private boolean caseSensitive;
    private String urlFormat;
    private String tooltip;
    private int remoteSystemId;

    /**
     * A new, unsaved link: id stays null until write inserts it.
     */
    ExternalLink( Engine engine, String title, String regex, boolean caseSensitive, String urlFormat, String tooltip, int remoteSystemId )
    {
        super( engine );
        this.title = title;
        this.regex = regex;
        this.caseSensitive = caseSensitive;
        this.urlFormat = urlFormat;
        this.tooltip = tooltip;
        this.remoteSystemId = remoteSystemId;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    ExternalLink( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.title = rs.getString( 2 );
        this.regex = rs.getString( 3 );
        // The case-sensitivity column holds a flag that Role.flag turns into a boolean; write
        // stores it back through Role.flag(boolean).
        this.caseSensitive = Role.flag( rs, 4 );
        this.urlFormat = rs.getString( 5 );
        this.tooltip = rs.getString( 6 );
        this.remoteSystemId = rs.getInt( 7 );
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

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getRegex()
    {
        return regex;
    }

    public void setRegex( String regex )
    {
        this.regex = regex;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public void setCaseSensitive( boolean caseSensitive )
    {
        this.caseSensitive = caseSensitive;
    }

    public String getUrlFormat()
    {
        return urlFormat;
    }

    public void setUrlFormat( String urlFormat )
    {
        this.urlFormat = urlFormat;
    }

    public String getTooltip()
    {
        return tooltip;
    }

    public void setTooltip( String tooltip )
    {
        this.tooltip = tooltip;
    }

    public void setRemoteSystemId( int remoteSystemId )
    {
        this.remoteSystemId = remoteSystemId;
    }

    /** Deletes the link at once, and with it its place in the templates that disable it. */
    public void delete()
    {
        // An unsaved link has no row, so nothing is deleted and the engine isn't told.
        if ( id == null )
            return;
        try ( PreparedStatement delete = getEngine().getImpl().getConnection().prepareStatement(
            "DELETE FROM externallink WHERE externallink_id = ?" ) )
        {
            delete.setInt( 1, id );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not delete " + this + ": " + e.getMessage(), e );
        }
        // Reached only when the DELETE succeeded; a SQLException leaves the engine's knowledge of
        // the link unchanged and surfaces as DataModelException.
        getEngine().forgetDeleted( this );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // The six value parameters sit at the same positions in both statements, so one set of
        // setters serves insert and update; only the update's WHERE takes parameter 7.
        final String sql = id == null
            ? "INSERT INTO externallink (externallink_title, externallink_regex, externallink_casesensitive, externallink_urlformat, "
              + "externallink_tooltip, externallink_remotesystemid) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE externallink SET externallink_title = ?, externallink_regex = ?, externallink_casesensitive = ?, "
              + "externallink_urlformat = ?, externallink_tooltip = ?, externallink_remotesystemid = ? WHERE externallink_id = ?";
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setString( 1, title );
            statement.setString( 2, regex );
            statement.setString( 3, Role.flag( caseSensitive ) );
            statement.setString( 4, urlFormat );
            statement.setString( 5, tooltip );
            statement.setInt( 6, remoteSystemId );
            if ( id != null )
                statement.setInt( 7, id );
            statement.executeUpdate();
            // After an insert the generated key becomes the id, so the next write of this object
            // takes the UPDATE branch and equals starts comparing by it.
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
    }

    @Override
    public String toString()
    {
        return "automatic link " + id + " (" + title + ")";
    }
}
