/*
 * Wraps one comment row. The conversation, creator, creation date and text are kept by
 * VersionLocatableEngineObjectBase, and this class adds the type, the review id and the publish
 * state. write inserts the comment on the first call and afterwards updates only the publish state
 * and the text, the two things edit and redact change.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * A comment in a conversation (table comment): what a user wrote, or what the server recorded,
 * as its type tells; comments are stored sent (PublishState.SENT) and may be redacted later
 * (text removed, PublishState.REDACTED).
 */
public class Comment extends VersionLocatableEngineObjectBase
{
    /**
     * Column order matches the positional reads of the ResultSet constructor, with alias m; the
     * text is column 6, after the type.
     */
    static final String COLUMNS = "m.comment_id, m.comment_conversationid, m.comment_userid, m.comment_createdon, m.comment_type, m.comment_text, "
                                  + "m.comment_reviewid, m.comment_publishstate";

    private Integer id;
    private final CommentType type;
    private final int reviewId;
    private PublishState publishState;

    Comment( Engine engine, Conversation conversation, User creator, CommentType type, String text )
    {
        // A new comment is created now, by the creator, and starts SENT.
        super( engine, conversation.getId(), creator.getId(), new Date(), text );
        this.type = type;
        this.reviewId = conversation.getReviewId();
        this.publishState = PublishState.SENT;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Comment( Engine engine, ResultSet rs ) throws SQLException
    {
        // Java requires the super call first, so the base fields come from columns 2, 3, 4 and 6
        // before this class reads columns 1, 5, 7 and 8.
        super( engine, rs.getInt( 2 ), rs.getInt( 3 ), UserData.toDate( rs.getTimestamp( 4, DatabaseEngineImplementation.utcCalendar() ) ),
               rs.getString( 6 ) );
        this.id = rs.getInt( 1 );
        // The type is stored as the enum constant's name; valueOf throws IllegalArgumentException
        // for a name it does not know.
        this.type = CommentType.valueOf( rs.getString( 5 ) );
        this.reviewId = rs.getInt( 7 );
        // Only the first character of the stored code is used; an unknown code throws
        // DataModelException through publishStateOf.
        this.publishState = publishStateOf( rs.getString( 8 ).charAt( 0 ) );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public CommentType getType()
    {
        return type;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // For a stored comment, the type, creator, date and review cannot change, so only the
        // state and the text are written.
        if ( id != null )
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE comment SET comment_publishstate = ?, comment_text = ? WHERE comment_id = ?" ) )
            {
                // The state is stored as its one-character code, the form publishStateOf reads
                // back.
                update.setString( 1, String.valueOf( publishState.getCode() ) );
                update.setString( 2, text );
                update.setInt( 3, id );
                update.executeUpdate();
            }
            return;
        }
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO comment (comment_reviewid, comment_conversationid, comment_userid, comment_createdon, comment_type, comment_publishstate, "
            + "comment_text) VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            // The review id, taken from the conversation when the comment was created, is stored
            // next to the conversation id.
            insert.setInt( 1, reviewId );
            insert.setInt( 2, conversationId );
            insert.setInt( 3, creatorId );
            UserData.setTimestamp( insert, 4, creationDate );
            insert.setString( 5, type.name() );
            insert.setString( 6, String.valueOf( publishState.getCode() ) );
            insert.setString( 7, text );
            insert.executeUpdate();
            try ( ResultSet keys = insert.getGeneratedKeys() )
            {
                keys.next();
                id = keys.getInt( 1 );
            }
        }
    }

    @Override
    public String toString()
    {
        return "comment " + ( id != null ? id : "in conversation " + conversationId );
    }

    private static PublishState publishStateOf( char code )
    {
        // Linear search over the enum; an unmatched code throws rather than falling back to a
        // default.
        for ( PublishState state : PublishState.values() )
            if ( state.getCode() == code )
                return state;
        throw new DataModelException( "Unknown publish state code " + code, null );
    }

    /** Whether the comment is sent or redacted (stored as PublishState.getCode). */
    public PublishState getPublishState()
    {
        return publishState;
    }

    /** Gives the comment the text; saved at once (see Workflow.editComment). */
    void edit( String text )
    {
        // The publish state is left as it is, so an edited comment stays in its current state.
        this.text = text;
        save( true );
    }

    /** Removes the text and marks the comment REDACTED; saved at once (see Workflow.redactComment). */
    void redact()
    {
        publishState = PublishState.REDACTED;
        // The text becomes an empty string, not null, and the update branch of write stores it
        // together with REDACTED.
        text = "";
        save( true );
    }
}
