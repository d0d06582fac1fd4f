package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.ResultSet;

/**
 * A link of a review to an item of a remote system (table remotesystemreviewrelation): a work item
 * or a pull request, with its key there, its title, address and status as last read.
 */
public class RemoteSystemReviewRelation extends EngineObjectBase
{
    static final String COLUMNS = "l.remotesystemreviewrelation_id, l.remotesystemreviewrelation_reviewid, l.remotesystemreviewrelation_remotesystemid, "
                                  + "l.remotesystemreviewrelation_title, l.remotesystemreviewrelation_status";

    private final Integer id;
    private final int reviewId;
    private Integer remoteSystemId;
    private final String title;
    private final String status;

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    RemoteSystemReviewRelation( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.reviewId = rs.getInt( 2 );
        this.remoteSystemId = rs.getInt( 3 );
        this.title = rs.getString( 4 );
        this.status = rs.getString( 5 );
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

    /** The item's title with HTML tags taken out. */
    public String getTitleWithoutHtml()
    {
        return title == null ? null : title.replaceAll( "<[^>]*>", "" );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        try ( PreparedStatement update = connection.prepareStatement(
            "UPDATE remotesystemreviewrelation SET remotesystemreviewrelation_remotesystemid = ? WHERE remotesystemreviewrelation_id = ?" ) )
        {
            update.setInt( 1, remoteSystemId );
            update.setInt( 2, id );
            update.executeUpdate();
        }
    }
}
