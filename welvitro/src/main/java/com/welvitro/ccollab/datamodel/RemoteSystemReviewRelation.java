/*
 * Links a review to an item on a remote system, such as a work item or a pull request, and keeps
 * that item's title, status and address as last read. An object comes either from its values, with
 * no id, or from a query row in COLUMNS order. write inserts the row the first time, keeping the
 * generated id, and afterwards updates only the columns that can change. getReview and
 * getRemoteSystem load the linked objects through the engine by their stored ids.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A link of a review to an item of a remote system (table remotesystemreviewrelation): a work item
 * or a pull request, with its key there, its title, address and status as last read.
 */
public class RemoteSystemReviewRelation extends EngineObjectBase
{
    /**
     * The reading constructor takes columns by position in this order, with the table aliased as
     * l.
     */
    static final String COLUMNS = "l.remotesystemreviewrelation_id, l.remotesystemreviewrelation_reviewid, l.remotesystemreviewrelation_remotesystemid, "
                                  + "l.remotesystemreviewrelation_title, l.remotesystemreviewrelation_status, l.remotesystemreviewrelation_remoteid, "
                                  + "l.remotesystemreviewrelation_url";

    private Integer id;
    /**
     * Final and left out of the update, so a link never moves to another review.
     */
    private final int reviewId;
    private Integer remoteSystemId;
    /**
     * Has no setter and is left out of the update, so the remote key is fixed once inserted.
     */
    private String remoteId;
    private String url;
    private String title;
    private String status;

    /** A new link of the review to the item with the key on the remote system (see Engine.remoteSystemReviewRelationCreate). */
    RemoteSystemReviewRelation( Engine engine, Review review, RemoteSystem remoteSystem, String remoteId, String title, String url, String status )
    {
        super( engine );
        this.reviewId = review.getId();
        this.remoteSystemId = remoteSystem.getId();
        this.remoteId = remoteId;
        this.title = title;
        this.url = url;
        this.status = status;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    RemoteSystemReviewRelation( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.reviewId = rs.getInt( 2 );
        // A stored NULL here reads as 0, since getInt is used without a wasNull check.
        this.remoteSystemId = rs.getInt( 3 );
        this.title = rs.getString( 4 );
        this.status = rs.getString( 5 );
        this.remoteId = rs.getString( 6 );
        this.url = rs.getString( 7 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public Review getReview()
    {
        return getEngine().loadEngineObjectById( Review.class, reviewId );
    }

    public RemoteSystem getRemoteSystem()
    {
        return getEngine().loadEngineObjectById( RemoteSystem.class, remoteSystemId );
    }

    public void setRemoteSystemId( Integer remoteSystemId )
    {
        this.remoteSystemId = remoteSystemId;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /** The item's key on the remote system (e.g. an issue key or a work item's number). */
    public String getRemoteId()
    {
        return remoteId;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    /** The item's title with HTML tags taken out. */
    public String getTitleWithoutHtml()
    {
        // Removes every "<...>" span. Example: "<b>Fix</b> crash" becomes "Fix crash"; entities
        // stay, and a lone "<" with no closing ">" is kept.
        return title == null ? null : title.replaceAll( "<[^>]*>", "" );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO remotesystemreviewrelation (remotesystemreviewrelation_reviewid, remotesystemreviewrelation_remotesystemid, "
                + "remotesystemreviewrelation_remoteid, remotesystemreviewrelation_title, remotesystemreviewrelation_url, "
                + "remotesystemreviewrelation_status) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, reviewId );
                // setInt unboxes the system id, so it must be set when the link is written.
                insert.setInt( 2, remoteSystemId );
                insert.setString( 3, remoteId );
                insert.setString( 4, title );
                insert.setString( 5, url );
                insert.setString( 6, status );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
            // Returns so that a new row is not also sent through the update below.
            return;
        }
        // Only the system, title, status and URL can change; the review and remote key stay as
        // inserted.
        try ( PreparedStatement update = connection.prepareStatement(
            "UPDATE remotesystemreviewrelation SET remotesystemreviewrelation_remotesystemid = ?, remotesystemreviewrelation_title = ?, "
            + "remotesystemreviewrelation_status = ?, remotesystemreviewrelation_url = ? WHERE remotesystemreviewrelation_id = ?" ) )
        {
            update.setInt( 1, remoteSystemId );
            update.setString( 2, title );
            update.setString( 3, status );
            update.setString( 4, url );
            update.setInt( 5, id );
            update.executeUpdate();
        }
    }

    /** The address of the item on the remote system. */
    public String getUrl()
    {
        return url;
    }
}
