package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * Something a user is asked to do about a review beyond the review process itself (table todo),
 * e.g. to commit the reviewed materials once the review is completed. It stays open until the
 * user does it or dismisses it; the user's action items list the open ones.
 */
public class Todo extends EngineObjectBase
{
    /**
     * The order must match the column positions 1 to 7 that the ResultSet constructor reads.
     */
    static final String COLUMNS = "o.todo_id, o.todo_userid, o.todo_reviewid, o.todo_action, o.todo_status, o.todo_creationdate, o.todo_closeddate";

    /** Whether the todo still waits for the user. */
    public enum Status
    {
        OPEN,
        CLOSED
    }

    /** What the user is asked to do. */
    public enum Action
    {
        /** The review of changes not committed yet is completed: the author commits them now. */
        COMMIT_REVIEWED_MATERIALS
    }

    /**
     * Null until the first write stores the generated key; write uses it to choose between insert
     * and update.
     */
    private Integer id;
    private final int userId;
    /**
     * Null means no review and is stored as SQL NULL.
     */
    private final Integer reviewId;
    private final Action action;
    private Status status;
    private final Date creationDate;
    /**
     * Null while open; markClosed sets it once.
     */
    private Date closedDate;

    /** A new open todo of the user about the review (null: none). */
    Todo( Engine engine, User user, Review review, Action action )
    {
        super( engine );
        this.userId = user.getId();
        this.reviewId = review == null ? null : review.getId();
        this.action = action;
        this.status = Status.OPEN;
        this.creationDate = new Date();
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Todo( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.userId = rs.getInt( 2 );
        // getInt gives 0 for SQL NULL, so wasNull is what tells a missing review apart from a
        // review id of 0.
        final int review = rs.getInt( 3 );
        this.reviewId = rs.wasNull() ? null : review;
        // valueOf throws IllegalArgumentException for a stored name that is not a constant; write
        // stores name(), so rows it wrote always match.
        this.action = Action.valueOf( rs.getString( 4 ) );
        this.status = Status.valueOf( rs.getString( 5 ) );
        this.creationDate = UserData.toDate( rs.getTimestamp( 6, DatabaseEngineImplementation.utcCalendar() ) );
        this.closedDate = UserData.toDate( rs.getTimestamp( 7, DatabaseEngineImplementation.utcCalendar() ) );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public User getUser()
    {
        return getEngine().loadEngineObjectById( User.class, userId );
    }

    /** The review the todo is about, null for none. */
    public Review getReview()
    {
        return getEngine().loadEngineObjectById( Review.class, reviewId );
    }

    public Action getAction()
    {
        return action;
    }

    public Status getStatus()
    {
        return status;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    /** Closes the todo now (done or dismissed); a closed todo stays as it is. Saving is the caller's. */
    public void markClosed()
    {
        // Closing twice keeps the first closed date.
        if ( status == Status.CLOSED )
            return;
        status = Status.CLOSED;
        closedDate = new Date();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO todo (todo_userid, todo_reviewid, todo_action, todo_status, todo_creationdate, todo_closeddate) VALUES (?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, userId );
                // setInt takes a primitive, so a null reviewId would fail when unboxed; setNull
                // writes SQL NULL instead.
                if ( reviewId == null )
                    insert.setNull( 2, Types.INTEGER );
                else
                    insert.setInt( 2, reviewId );
                insert.setString( 3, action.name() );
                insert.setString( 4, status.name() );
                UserData.setTimestamp( insert, 5, creationDate );
                UserData.setTimestamp( insert, 6, closedDate );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // The insert is expected to return exactly one key. Once id is set, the next
                    // write of this object runs an update rather than a second insert.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // User, review, action and creation date are final, so only the two fields markClosed
            // changes need writing.
            try ( PreparedStatement update = connection.prepareStatement( "UPDATE todo SET todo_status = ?, todo_closeddate = ? WHERE todo_id = ?" ) )
            {
                update.setString( 1, status.name() );
                UserData.setTimestamp( update, 2, closedDate );
                update.setInt( 3, id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        return "todo " + ( id != null ? id : action + " of user " + userId );
    }
}
