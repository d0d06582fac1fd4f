/*
 * Carries the columns of one remotesystem row between the database and RemoteSystem. read builds
 * an object from a query row in COLUMNS order. bind writes every column but the id to a statement
 * in the same order, and the insert and update of RemoteSystem both use it.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One row of table remotesystem.
 */
public class RemoteSystemData
{
    /**
     * read indexes and bind offsets both follow this order; a query must alias the table as rs.
     */
    static final String COLUMNS = "rs.remotesystem_id, rs.remotesystem_token, rs.remotesystem_type, rs.remotesystem_title, rs.remotesystem_config, "
                                  + "rs.remotesystem_repo, rs.remotesystem_active, rs.remotesystem_groupid, rs.remotesystem_webhookstatus";

    /**
     * Null until the insert stores the generated key.
     */
    Integer id;
    String token;
    String type;
    String title;
    String config;
    /**
     * A new system starts with no repository ("") and active; read also turns a null repo into "".
     */
    String repo = "";
    boolean active = true;
    Integer groupId;
    String webhookStatus;

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    static RemoteSystemData read( ResultSet rs ) throws SQLException
    {
        final RemoteSystemData data = new RemoteSystemData();
        data.id = rs.getInt( 1 );
        data.token = rs.getString( 2 );
        data.type = rs.getString( 3 );
        data.title = rs.getString( 4 );
        data.config = rs.getString( 5 );
        data.repo = rs.getString( 6 ) == null ? "" : rs.getString( 6 );
        // Only the stored Y string counts as active; N, null or anything else reads as inactive.
        data.active = Engine.CHAR_Y.toString().equals( rs.getString( 7 ) );
        final int groupId = rs.getInt( 8 );
        // getInt returns 0 for SQL NULL, so wasNull keeps "no group" apart from group 0.
        data.groupId = rs.wasNull() ? null : Integer.valueOf( groupId );
        data.webhookStatus = rs.getString( 9 );
        return data;
    }

    /** Sets the parameters from index on to the columns after the id, in COLUMNS order. */
    void bind( PreparedStatement statement, int index ) throws SQLException
    {
        // Uses exactly the 8 parameters from index to index + 7; the id is left for the caller to
        // bind.
        statement.setString( index, token );
        statement.setString( index + 1, type );
        statement.setString( index + 2, title );
        statement.setString( index + 3, config );
        statement.setString( index + 4, repo );
        // The flag is written as the one-character Y or N string that read compares against.
        statement.setString( index + 5, ( active ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
        if ( groupId == null )
            statement.setNull( index + 6, Types.INTEGER );
        else
            statement.setInt( index + 6, groupId );
        statement.setString( index + 7, webhookStatus );
    }
}
