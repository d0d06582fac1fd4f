/*
 * Records one user action in a review as a row in reviewevent that is inserted once and never
 * updated. A new event is built in memory from a defect, its new state and the acting user,
 * stamped with the current time, and gets its id only when write inserts it. Events read back come
 * from a row whose columns follow COLUMNS. The defect and the user are kept as ids and are loaded
 * through the engine on every call to getDefect or getUser.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * Something a user did in a review, recorded when it happened (table reviewevent): its kind
 * (EventType name), the review, the user and, for a defect's state change, the defect and its new
 * state (DefectState.getCode).
 */
public class ReviewEvent extends EngineObjectBase
{
    /**
     * The columns carry the alias e, so a query using them must name the table e; their order
     * gives the indexes 1 to 7 that the ResultSet constructor reads.
     */
    static final String COLUMNS = "e.reviewevent_id, e.reviewevent_eventtype, e.reviewevent_reviewid, e.reviewevent_userid, "
                                  + "e.reviewevent_defectid, e.reviewevent_defectstate, e.reviewevent_timestamp";

    /**
     * Null until write inserts the row; not final because write sets it from the generated key.
     */
    private Integer id;
    private final EventType eventType;
    private final int reviewId;
    private final int userId;
    private final int defectId;
    private final DefectState defectState;
    private final Date timestamp;

    /** The change of the defect to the state by the actor, now. */
    ReviewEvent( Engine engine, Defect defect, DefectState state, User actor )
    {
        super( engine );
        this.eventType = EventType.DEFECT_STATE_CHANGED;
        this.reviewId = defect.getReviewId();
        this.userId = actor.getId();
        this.defectId = defect.getId();
        this.defectState = state;
        this.timestamp = new Date();
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    ReviewEvent( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.eventType = EventType.valueOf( rs.getString( 2 ) );
        this.reviewId = rs.getInt( 3 );
        this.userId = rs.getInt( 4 );
        this.defectId = rs.getInt( 5 );
        // The state is stored as a one-character code, as write stores getCode, so only the first
        // character is mapped back.
        this.defectState = Defect.getState( rs.getString( 6 ).charAt( 0 ) );
        // Read with the UTC calendar so the stored time is taken as UTC and not in the server's
        // zone.
        this.timestamp = UserData.toDate( rs.getTimestamp( 7, DatabaseEngineImplementation.utcCalendar() ) );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public EventType getEventType()
    {
        return eventType;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    Defect getDefect()
    {
        return getEngine().loadEngineObjectById( Defect.class, defectId );
    }

    DefectState getDefectState()
    {
        return defectState;
    }

    User getUser()
    {
        return getEngine().loadEngineObjectById( User.class, userId );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // An event with an id is already stored; events are never updated, so writing again does
        // nothing.
        if ( id != null )
            return;
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO reviewevent (reviewevent_eventtype, reviewevent_reviewid, reviewevent_userid, reviewevent_defectid, reviewevent_defectstate, "
            + "reviewevent_timestamp) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            insert.setString( 1, eventType.name() );
            insert.setInt( 2, reviewId );
            insert.setInt( 3, userId );
            insert.setInt( 4, defectId );
            insert.setString( 5, String.valueOf( defectState.getCode() ) );
            UserData.setTimestamp( insert, 6, timestamp );
            insert.executeUpdate();
            try ( ResultSet keys = insert.getGeneratedKeys() )
            {
                // The insert yields one key, the new row's id, which replaces the null id so later
                // writes skip the event.
                keys.next();
                id = keys.getInt( 1 );
            }
        }
    }

    @Override
    public String toString()
    {
        // Before the first write there is no id, so the event type name identifies the event.
        return "review event " + ( id != null ? id : eventType.name() );
    }
}
