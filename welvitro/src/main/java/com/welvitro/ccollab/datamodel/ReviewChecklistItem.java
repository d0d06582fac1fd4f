/*
 * Maps one row of reviewchecklistitem to an engine object and back. An item is either made new,
 * with no id, actor or date, or read from a row selected with COLUMNS. On its first write it is
 * inserted to obtain its generated id, and after that writes only update its state, actor and
 * date. The review, checklist and actor are kept as ids and loaded through the engine when asked
 * for. setStatus is the only place here that changes the state.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * An item of a checklist added to a review (table reviewchecklistitem): the review's copy of the
 * checklist item's text, whether it is checked, who checked or unchecked it last and when, and
 * the values of the checklist's custom fields for it. Checking goes through
 * Workflow.changeChecklistItemStatus, which also records it in the checklist's history.
 */
public class ReviewChecklistItem extends EngineObjectBase
{
    /**
     * The column order must match the indices the ResultSet constructor reads, so reordering or
     * inserting a column here shifts every read there.
     */
    static final String COLUMNS = "i.reviewchecklistitem_id, i.reviewchecklistitem_reviewid, i.reviewchecklistitem_checklistid, "
                                  + "i.reviewchecklistitem_title, i.reviewchecklistitem_checked, i.reviewchecklistitem_actorid, "
                                  + "i.reviewchecklistitem_datemodified";

    /**
     * Null until the first write inserts the row and stores the generated key; write uses that
     * null to choose INSERT over UPDATE.
     */
    private Integer id;
    private final int reviewId;
    private final int checklistId;
    private final String title;
    private boolean checked;
    private Integer actorId;
    private Date dateModified;

    /** A new unchecked item of the checklist in the review, with the text of the checklist's item. */
    ReviewChecklistItem( Engine engine, Review review, Checklist checklist, String title )
    {
        super( engine );
        this.reviewId = review.getId();
        this.checklistId = checklist.getId();
        this.title = title;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    ReviewChecklistItem( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.reviewId = rs.getInt( 2 );
        this.checklistId = rs.getInt( 3 );
        this.title = rs.getString( 4 );
        // Any value other than CHAR_Y, including a null column, reads as unchecked.
        this.checked = Engine.CHAR_Y.toString().equals( rs.getString( 5 ) );
        // getInt returns 0 for a null column, so wasNull is checked to keep a missing actor
        // distinct from user id 0.
        final int actor = rs.getInt( 6 );
        this.actorId = rs.wasNull() ? null : Integer.valueOf( actor );
        this.dateModified = UserData.toDate( rs.getTimestamp( 7, DatabaseEngineImplementation.utcCalendar() ) );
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

    public Checklist getChecklist()
    {
        return getEngine().checklistById( checklistId );
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isChecked()
    {
        return checked;
    }

    /** How reports show the item's state. */
    public String isCheckedDisplay()
    {
        return checked ? "Checked" : "Unchecked";
    }

    /** Who checked or unchecked the item last, null when nobody has yet. */
    public User getActor()
    {
        return getEngine().loadEngineObjectById( User.class, actorId );
    }

    /** When the item was last checked or unchecked, null when it never was. */
    public Date getDateModified()
    {
        return dateModified;
    }

    /** The values of the checklist's active custom fields for this item. */
    public MetaDataObject getChecklistItemCustomFields()
    {
        final Checklist checklist = getChecklist();
        // When the checklist cannot be found, an empty field list is passed, so the result has no
        // fields instead of failing.
        return MetaDataObject.createFromFields( getEngine(), checklist == null ? new ArrayList<MetaDataDescription>()
            : checklist.getMetaDataFieldDescriptions( true ), this );
    }

    /** The item is checked (or not) by the actor now; saved at once. */
    void setStatus( boolean checked, User actor )
    {
        // State, actor and time change together in memory before saving, so the next write stores
        // all three; actor must not be null because its id is read.
        this.checked = checked;
        this.actorId = actor.getId();
        this.dateModified = new Date();
        save( true );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // A new item is inserted with only its fixed values and checked state, so actor and date
        // stay unset in the row until an update writes them.
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO reviewchecklistitem (reviewchecklistitem_reviewid, reviewchecklistitem_checklistid, reviewchecklistitem_title, "
                + "reviewchecklistitem_checked) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, reviewId );
                insert.setInt( 2, checklistId );
                insert.setString( 3, title );
                insert.setString( 4, ( checked ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // Assumes the driver returns one generated key; its first column becomes the
                    // id used by later updates.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
            return;
        }
        // After insertion only the state, actor and date change; review, checklist and title are
        // final and never rewritten.
        try ( PreparedStatement update = connection.prepareStatement(
            "UPDATE reviewchecklistitem SET reviewchecklistitem_checked = ?, reviewchecklistitem_actorid = ?, reviewchecklistitem_datemodified = ? "
            + "WHERE reviewchecklistitem_id = ?" ) )
        {
            update.setString( 1, ( checked ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
            if ( actorId == null )
                update.setNull( 2, Types.INTEGER );
            else
                update.setInt( 2, actorId );
            UserData.setTimestamp( update, 3, dateModified );
            update.setInt( 4, id );
            update.executeUpdate();
        }
    }

    @Override
    public String toString()
    {
        return "checklist item " + ( id != null ? id : "(new)" ) + " (" + title + ")";
    }
}
