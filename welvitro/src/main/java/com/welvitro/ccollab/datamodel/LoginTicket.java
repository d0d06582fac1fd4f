/*
 * Holds one login ticket row, joined with its user's login, and writes it back to table
 * loginticket. A new ticket is built from a User and gets its database id on its first write,
 * which inserts the row. Later writes update only the creation date and time to live, the two
 * fields that can change. Whether the ticket has expired is computed from the creation date and
 * time to live against the current clock.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * A login ticket: a random id that stands for a user's login until it expires. A time to live of
 * 0 seconds never expires; a negative one has expired (invalidated tickets get -1).
 */
public class LoginTicket extends EngineObjectBase
{
    /**
     * The column order must match the indexes the ResultSet constructor reads, and the alias u
     * comes from the join in FROM, so the two are used together.
     */
    static final String COLUMNS = "t.loginticket_id, t.loginticket_uid, t.loginticket_userid, t.loginticket_creationdate, "
                                  + "t.loginticket_ttlsecs, u.user_login";
    static final String FROM = " FROM loginticket t INNER JOIN user u ON (u.user_id = t.loginticket_userid)";

    private Integer id;
    private final String uid;
    private final int userId;
    private final String username;
    private Date creationDate;
    private long timeToLiveSeconds;

    /**
     * Leaves id null so that write inserts. The user must already have an id, because it is
     * unboxed into the int userId.
     */
    LoginTicket( Engine engine, String uid, User user, Date creationDate, long timeToLiveSeconds )
    {
        super( engine );
        this.uid = uid;
        this.userId = user.getId();
        this.username = user.getLogin();
        this.creationDate = creationDate;
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    LoginTicket( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        // Trimmed so that any blanks stored around the uid never reach callers.
        this.uid = rs.getString( 2 ).trim();
        this.userId = rs.getInt( 3 );
        // The timestamp is read with a UTC calendar before UserData.toDate converts it.
        this.creationDate = UserData.toDate( rs.getTimestamp( 4, DatabaseEngineImplementation.utcCalendar() ) );
        this.timeToLiveSeconds = rs.getLong( 5 );
        this.username = rs.getString( 6 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /** The ticket's id as clients hold it: 32 letters and digits. */
    public String getUid()
    {
        return uid;
    }

    /** The login of the ticket's user. */
    public String getUsername()
    {
        return username;
    }

    public void setCreationDate( Date creationDate )
    {
        this.creationDate = creationDate;
    }

    public void setTimeToLiveSeconds( long timeToLiveSeconds )
    {
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    /**
     * Seconds from now until the ticket expires (negative once expired) when it lives the given
     * time from its creation; null for no time (a ticket that lives as long as the browser session).
     */
    public Long getSecsToLive( Long timeToLiveSeconds )
    {
        if ( timeToLiveSeconds == null )
            return null;
        // Example: a ticket created at T with 3600 s to live, read at T + 600 s, gives (3600000 −
        // 600000) / 1000 = 3000. Integer division truncates toward zero, so the first partial
        // second past expiry still yields 0 rather than a negative number.
        return ( creationDate.getTime() + timeToLiveSeconds * 1000L - System.currentTimeMillis() ) / 1000L;
    }

    /** Whether the ticket has outlived its own time to live (0: it never expires). */
    public boolean isExpired()
    {
        // Tested first because otherwise a time to live of 0 would make getSecsToLive count from
        // the creation date and report the ticket expired at once.
        if ( timeToLiveSeconds == 0 )
            return false;
        // The first test keeps invalidated tickets (a negative time to live) expired without
        // reading the clock.
        return timeToLiveSeconds < 0 || getSecsToLive( timeToLiveSeconds ) < 0;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Without an id the row is inserted and its generated key becomes the id, so the next
        // write updates the row instead of inserting a second one.
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO loginticket (loginticket_uid, loginticket_userid, loginticket_creationdate, loginticket_ttlsecs) VALUES (?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setString( 1, uid );
                insert.setInt( 2, userId );
                UserData.setTimestamp( insert, 3, creationDate );
                insert.setLong( 4, timeToLiveSeconds );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // The insert yields exactly one generated key, so a single next() reaches it.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // uid and user are final, so only the creation date and time to live are written back.
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE loginticket SET loginticket_creationdate = ?, loginticket_ttlsecs = ? WHERE loginticket_id = ?" ) )
            {
                UserData.setTimestamp( update, 1, creationDate );
                update.setLong( 2, timeToLiveSeconds );
                update.setInt( 3, id );
                update.executeUpdate();
            }
        }
    }
}
