/*
 * Builds and stores messages to a user, a group or the global list, and reads them back from table
 * notification. A new notification is made with its creation time set to now and written once:
 * write inserts the row and takes the generated key as its id, and any later write does nothing.
 * The ResultSet constructor rebuilds a stored notification, loading its creator, user, group and
 * review by id through the engine. All content fields are final, so a notification never changes
 * after it is built.
 */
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
 * A message to one user, to the members of a group's review pool (when no user is given) or to
 * the global notification list (when neither is given): its title, body as plain text and HTML,
 * a link, further addresses to copy and whether it is a calendar invitation (the plain body then
 * holds the event as NotificationICal JSON). Saved (table notification), it is listed in the
 * feed of its user (see Engine.notificationsFind).
 */
public class Notification extends EngineObjectBase
{
    /**
     * Column order must match the indexes read by the ResultSet constructor; queries alias the
     * table as o.
     */
    static final String COLUMNS = "o.notification_id, o.notification_creationdate, o.notification_creatorid, o.notification_userid, "
                                  + "o.notification_groupid, o.notification_reviewid, o.notification_title, o.notification_bodyplaintext, "
                                  + "o.notification_bodyhtml, o.notification_url, o.notification_cclist, o.notification_calendar";

    private Integer id;
    private final Date creationDate;
    private final User creator;
    private final User user;
    private final GroupDescription group;
    private final Review review;
    private final String title;
    private final String bodyPlainText;
    private final String bodyHtml;
    private final String url;
    private final String ccList;
    /**
     * True when the plain body carries a NotificationICal JSON event instead of text.
     */
    private final boolean calendar;

    /** ccList: addresses separated by ";", null for none. */
    public Notification( Engine engine, User creator, User user, GroupDescription group, Review review, String title, String bodyPlainText,
                         String bodyHtml, String url, String ccList, boolean calendar )
    {
        super( engine );
        // The timestamp is taken when the object is built, not when it is written.
        this.creationDate = new Date();
        this.creator = creator;
        this.user = user;
        this.group = group;
        this.review = review;
        this.title = title;
        this.bodyPlainText = bodyPlainText;
        this.bodyHtml = bodyHtml;
        this.url = url;
        this.ccList = ccList;
        this.calendar = calendar;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Notification( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        // Timestamps are read in UTC, matching how UserData.setTimestamp writes them.
        this.creationDate = UserData.toDate( rs.getTimestamp( 2, DatabaseEngineImplementation.utcCalendar() ) );
        // getObject keeps a SQL NULL as null where getInt would give 0, so absent creators, users,
        // groups and reviews stay absent.
        this.creator = engine.loadEngineObjectById( User.class, (Integer) rs.getObject( 3 ) );
        this.user = engine.loadEngineObjectById( User.class, (Integer) rs.getObject( 4 ) );
        this.group = engine.loadEngineObjectById( GroupDescription.class, (Integer) rs.getObject( 5 ) );
        this.review = engine.loadEngineObjectById( Review.class, (Integer) rs.getObject( 6 ) );
        this.title = rs.getString( 7 );
        this.bodyPlainText = rs.getString( 8 );
        this.bodyHtml = rs.getString( 9 );
        this.url = rs.getString( 10 );
        this.ccList = rs.getString( 11 );
        // Only "Y" marks a calendar invitation; write stores "Y" or "N".
        this.calendar = "Y".equals( rs.getString( 12 ) );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    /** Who caused the notification, null for the server itself. */
    public User getCreator()
    {
        return creator;
    }

    public User getUser()
    {
        return user;
    }

    public GroupDescription getGroup()
    {
        return group;
    }

    public Review getReview()
    {
        return review;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBodyPlainText()
    {
        return bodyPlainText;
    }

    public String getBodyHtml()
    {
        return bodyHtml;
    }

    public String getUrl()
    {
        return url;
    }

    public String getCcList()
    {
        return ccList;
    }

    public boolean isCalendar()
    {
        return calendar;
    }

    private static Integer idOf( IEngineObject object )
    {
        // A missing object becomes a null id, which setObject with Types.INTEGER writes as SQL
        // NULL.
        return object == null ? null : object.getId();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Once stored, a notification is never updated, since its fields cannot change.
        if ( id != null )
            return;
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO notification (notification_creationdate, notification_creatorid, notification_userid, notification_groupid, "
            + "notification_reviewid, notification_title, notification_bodyplaintext, notification_bodyhtml, notification_url, notification_cclist, "
            + "notification_calendar) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            UserData.setTimestamp( insert, 1, creationDate );
            insert.setObject( 2, idOf( creator ), Types.INTEGER );
            insert.setObject( 3, idOf( user ), Types.INTEGER );
            insert.setObject( 4, idOf( group ), Types.INTEGER );
            insert.setObject( 5, idOf( review ), Types.INTEGER );
            insert.setString( 6, title );
            insert.setString( 7, bodyPlainText );
            insert.setString( 8, bodyHtml );
            insert.setString( 9, url );
            insert.setString( 10, ccList );
            insert.setString( 11, calendar ? "Y" : "N" );
            insert.executeUpdate();
            try ( ResultSet keys = insert.getGeneratedKeys() )
            {
                // A single row is inserted, so the first generated key is its id.
                keys.next();
                id = keys.getInt( 1 );
            }
        }
    }

    @Override
    public String toString()
    {
        // Before it is stored the title identifies the notification, since there is no id yet.
        return "notification " + ( id != null ? id : title );
    }
}
