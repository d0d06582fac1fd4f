/*
 * Holds one user's name on a remote server as a row of remoteusermapping and saves it through
 * write, which inserts when the mapping has no id yet and updates the row afterwards. A mapping
 * built from a user id and names has no id until its first write, which takes the id from the
 * generated key. A mapping read through the ResultSet constructor has the row's id, so its writes
 * are updates. Only the server can change after construction, and it is the one column an update
 * writes.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One name a user has on the remote systems of a server (table remoteusermapping), e.g. the
 * user's GitHub login on "https://github.com".
 */
public class RemoteUserMapping extends EngineObjectBase
{
    /**
     * The order matters: the ResultSet constructor reads positions 1 to 4 as id, user id, server
     * and remote user.
     */
    static final String COLUMNS = "m.remoteusermapping_id, m.remoteusermapping_userid, m.remoteusermapping_server, m.remoteusermapping_remoteuser";

    /**
     * Null until the row exists; write uses null to choose between insert and update.
     */
    private Integer id;
    private final int userId;
    private String remoteSystemServer;
    private final String remoteUser;

    RemoteUserMapping( Engine engine, int userId, String remoteSystemServer, String remoteUser )
    {
        super( engine );
        this.userId = userId;
        this.remoteSystemServer = remoteSystemServer;
        this.remoteUser = remoteUser;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    RemoteUserMapping( Engine engine, ResultSet rs ) throws SQLException
    {
        this( engine, rs.getInt( 2 ), rs.getString( 3 ), rs.getString( 4 ) );
        // Set after the delegating constructor because this() must come first, and that
        // constructor leaves the id null.
        this.id = rs.getInt( 1 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public int getUserId()
    {
        return userId;
    }

    public String getRemoteSystemServer()
    {
        return remoteSystemServer;
    }

    public void setRemoteSystemServer( String remoteSystemServer )
    {
        this.remoteSystemServer = remoteSystemServer;
    }

    public String getRemoteUser()
    {
        return remoteUser;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO remoteusermapping (remoteusermapping_userid, remoteusermapping_server, remoteusermapping_remoteuser) VALUES (?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, userId );
                insert.setString( 2, remoteSystemServer );
                insert.setString( 3, remoteUser );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // Moves to the single generated key row; its first column becomes the id, so
                    // the next write takes the update branch.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // The user id and remote user are final and already stored, so only the server is
            // written back.
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE remoteusermapping SET remoteusermapping_server = ? WHERE remoteusermapping_id = ?" ) )
            {
                update.setString( 1, remoteSystemServer );
                update.setInt( 2, id );
                update.executeUpdate();
            }
        }
    }
}
