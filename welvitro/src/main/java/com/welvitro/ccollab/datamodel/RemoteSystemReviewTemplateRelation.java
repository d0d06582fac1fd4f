/*
 * Ties a review template to an issue tracker and stores it in its own table. It holds whether
 * external defects create work items there and the default project. An object is built from its
 * values, or from a query row in COLUMNS order, which goes through the same constructor and then
 * sets the id. write inserts the row once with the generated id, then updates the system, flag and
 * project in place. The template id is fixed.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * How reviews of a template work with an issue tracker (table remotesystemreviewtemplaterelation):
 * whether external defects create work items there ('Y'/'N', as Engine.CHAR_Y/CHAR_N) and the
 * project they go to by default.
 */
public class RemoteSystemReviewTemplateRelation extends EngineObjectBase
{
    /**
     * The reading constructor takes columns by position in this order, with the table aliased as
     * t.
     */
    static final String COLUMNS = "t.remotesystemreviewtemplaterelation_id, t.remotesystemreviewtemplaterelation_templateid, "
                                  + "t.remotesystemreviewtemplaterelation_remotesystemid, t.remotesystemreviewtemplaterelation_autocreatedefect, "
                                  + "t.remotesystemreviewtemplaterelation_defaultproject";

    private Integer id;
    /**
     * Final and left out of the update, so a relation stays with its template.
     */
    private final int templateId;
    private Integer remoteSystemId;
    /**
     * Held as a single character and written back as a one-character string.
     */
    private Character autoCreateDefect;
    private String defaultProject;

    RemoteSystemReviewTemplateRelation( Engine engine, int templateId, int remoteSystemId, Character autoCreateDefect, String defaultProject )
    {
        super( engine );
        this.templateId = templateId;
        this.remoteSystemId = remoteSystemId;
        this.autoCreateDefect = autoCreateDefect;
        this.defaultProject = defaultProject;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    RemoteSystemReviewTemplateRelation( Engine engine, ResultSet rs ) throws SQLException
    {
        // Delegates to the creating constructor and then sets the id. The flag is the first
        // character of column 4.
        this( engine, rs.getInt( 2 ), rs.getInt( 3 ), rs.getString( 4 ).charAt( 0 ), rs.getString( 5 ) );
        this.id = rs.getInt( 1 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public Integer getRemoteSystemId()
    {
        return remoteSystemId;
    }

    public void setRemoteSystemId( Integer remoteSystemId )
    {
        this.remoteSystemId = remoteSystemId;
    }

    public Character getAutoCreateDefect()
    {
        return autoCreateDefect;
    }

    void setAutoCreateDefect( Character autoCreateDefect )
    {
        this.autoCreateDefect = autoCreateDefect;
    }

    public String getDefaultProject()
    {
        return defaultProject;
    }

    void setDefaultProject( String defaultProject )
    {
        this.defaultProject = defaultProject;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // With no id yet the row is inserted and the generated key kept; otherwise the existing
        // row is updated.
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO remotesystemreviewtemplaterelation (remotesystemreviewtemplaterelation_templateid, remotesystemreviewtemplaterelation_remotesystemid, "
                + "remotesystemreviewtemplaterelation_autocreatedefect, remotesystemreviewtemplaterelation_defaultproject) VALUES (?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, templateId );
                insert.setInt( 2, remoteSystemId );
                // toString gives the one-character string the reading constructor takes apart
                // again with charAt(0).
                insert.setString( 3, autoCreateDefect.toString() );
                insert.setString( 4, defaultProject );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // Changes the system, flag and project; the template stays as it was inserted.
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE remotesystemreviewtemplaterelation SET remotesystemreviewtemplaterelation_remotesystemid = ?, "
                + "remotesystemreviewtemplaterelation_autocreatedefect = ?, remotesystemreviewtemplaterelation_defaultproject = ? "
                + "WHERE remotesystemreviewtemplaterelation_id = ?" ) )
            {
                update.setInt( 1, remoteSystemId );
                update.setString( 2, autoCreateDefect.toString() );
                update.setString( 3, defaultProject );
                update.setInt( 4, id );
                update.executeUpdate();
            }
        }
    }
}
