/*
 * Holds one read-only row of table userversionaction, built from a query whose select list is
 * COLUMNS with the table aliased as x. Only the ids are kept. getUser and getReview load their
 * objects through the engine on each call, so they return whatever the engine holds at that
 * moment.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * A user opened a file version in a review (table userversionaction, recorded by
 * Engine.userVersionActionCreate): the file activity that the review and user detail reports show.
 */
public class UserVersionAction
{
    static final String COLUMNS = "x.userversionaction_id, x.userversionaction_userid, x.userversionaction_reviewid, x.userversionaction_versionid, "
                                  + "x.userversionaction_actiondate";

    private final Engine engine;
    private final int id;
    private final int userId;
    private final int reviewId;
    private final int versionId;
    private final Date actionDate;

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    UserVersionAction( Engine engine, ResultSet rs ) throws SQLException
    {
        this.engine = engine;
        // The columns are read by position, 1 to 5, so the query must select them in exactly the
        // order COLUMNS gives.
        this.id = rs.getInt( 1 );
        this.userId = rs.getInt( 2 );
        this.reviewId = rs.getInt( 3 );
        this.versionId = rs.getInt( 4 );
        // The action time is read as UTC and converted to a Date through UserData.toDate, so a
        // NULL becomes null.
        this.actionDate = UserData.toDate( rs.getTimestamp( 5, DatabaseEngineImplementation.utcCalendar() ) );
    }

    public int getId()
    {
        return id;
    }

    /** The user who opened the version. */
    public User getUser()
    {
        return engine.loadEngineObjectById( User.class, userId );
    }

    public Review getReview()
    {
        return engine.loadEngineObjectById( Review.class, reviewId );
    }

    public int getVersionId()
    {
        return versionId;
    }

    /** When the user opened the version. */
    public Date getActionDate()
    {
        return actionDate;
    }
}
