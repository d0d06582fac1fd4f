/*
 * Holds one subscription row and saves it through the engine's object lifecycle. The kind follows
 * from which reference is set: a non-null author id makes it a review subscription, a file pattern
 * a file subscription, and a template id a template subscription. The static filters pick
 * subscriptions out of a list by those same tests. Setters change only the role and these
 * references, and once the row exists each change is saved at once through changed(). The
 * subscriber and group are fixed at creation and written only by the INSERT. delete removes the
 * row directly and then tells the engine to forget the object.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A subscription (table subscription): a user, or each member of a group, takes part in the role
 * in new reviews of an author (review subscription), in reviews holding files that match a
 * pattern (file subscription) or in reviews of a template (template subscription).
 */
public class Subscription extends EngineObjectBase
{
    /**
     * The columns carry the alias s, and their order matches the indexes the ResultSet constructor
     * reads.
     */
    static final String COLUMNS = "s.subscription_id, s.subscription_userid, s.subscription_groupid, s.subscription_roleid, "
                                  + "s.subscription_authorid, s.subscription_filepattern, s.subscription_templateid";

    private Integer id;
    /**
     * Kept as ids, with null for an absent user or group; the getters load the objects from the
     * engine on each call.
     */
    private final Integer subscriberId;
    private final Integer groupId;
    /**
     * The constructor and setRole read role.getId() without a null check, so a role is always
     * required.
     */
    private int roleId;
    private Integer authorId;
    private String filePattern;
    private Integer templateId;

    Subscription( Engine engine, User subscriber, GroupDescription group, Role role, User author, String filePattern, ReviewTemplate template )
    {
        super( engine );
        this.subscriberId = subscriber == null ? null : subscriber.getId();
        this.groupId = group == null ? null : group.getId();
        this.roleId = role.getId();
        this.authorId = author == null ? null : author.getId();
        this.filePattern = filePattern;
        this.templateId = template == null ? null : template.getId();
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Subscription( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        // getObject keeps SQL NULL as null, where getInt would turn a missing subscriber into 0.
        this.subscriberId = (Integer) rs.getObject( 2 );
        this.groupId = (Integer) rs.getObject( 3 );
        this.roleId = rs.getInt( 4 );
        this.authorId = (Integer) rs.getObject( 5 );
        this.filePattern = rs.getString( 6 );
        this.templateId = (Integer) rs.getObject( 7 );
    }

    /** The review subscriptions among the subscriptions, in their order. */
    public static List<Subscription> getAuthorSubscriptions( List<Subscription> subscriptions )
    {
        final List<Subscription> result = new ArrayList<Subscription>();
        for ( Subscription subscription : subscriptions )
            if ( subscription.authorId != null )
                result.add( subscription );
        return result;
    }

    /** The file subscriptions among the subscriptions, in their order. */
    public static List<Subscription> getFileSubscriptions( List<Subscription> subscriptions )
    {
        final List<Subscription> result = new ArrayList<Subscription>();
        for ( Subscription subscription : subscriptions )
            if ( subscription.isFileSubscription() )
                result.add( subscription );
        return result;
    }

    /** The template subscriptions among the subscriptions, in their order. */
    public static List<Subscription> getTemplateSubscriptions( List<Subscription> subscriptions )
    {
        final List<Subscription> result = new ArrayList<Subscription>();
        for ( Subscription subscription : subscriptions )
            if ( subscription.isTemplateSubscription() )
                result.add( subscription );
        return result;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /** The subscribed user, null for a group's subscription. */
    public User getSubscriber()
    {
        return getEngine().loadEngineObjectById( User.class, subscriberId );
    }

    public Role getRole()
    {
        return getEngine().loadRoleById( roleId );
    }

    public void setRole( Role role )
    {
        this.roleId = role.getId();
        // Saves only a stored subscription; a new one holds the change until its first write
        // inserts it.
        changed();
    }

    /** The author of a review subscription, else null. */
    public User getAuthor()
    {
        return getEngine().loadEngineObjectById( User.class, authorId );
    }

    public void setAuthor( User author )
    {
        this.authorId = author == null ? null : author.getId();
        changed();
    }

    /** The file pattern of a file subscription, else null. */
    public String getFilePattern()
    {
        return filePattern;
    }

    public void setFilePattern( String filePattern )
    {
        this.filePattern = filePattern;
        changed();
    }

    public boolean isFileSubscription()
    {
        return filePattern != null;
    }

    /** The template of a template subscription, else null. */
    public ReviewTemplate getTemplate()
    {
        return getEngine().loadEngineObjectById( ReviewTemplate.class, templateId );
    }

    public void setTemplate( ReviewTemplate template )
    {
        this.templateId = template == null ? null : template.getId();
        changed();
    }

    public boolean isTemplateSubscription()
    {
        return templateId != null;
    }

    /** Deletes the subscription at once. */
    public void delete()
    {
        // A subscription that was never written has no row, so delete does nothing, not even
        // forgetting the object in the engine.
        if ( id == null )
            return;
        try ( PreparedStatement delete = getEngine().getImpl().getConnection().prepareStatement(
            "DELETE FROM subscription WHERE subscription_id = ?" ) )
        {
            delete.setInt( 1, id );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not delete " + this + ": " + e.getMessage(), e );
        }
        // Runs only after the DELETE succeeded; a failure throws before the engine forgets the
        // object.
        getEngine().forgetDeleted( this );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Both statements share their first four parameters. The INSERT adds subscriber and group
        // at positions 5 and 6, while the UPDATE puts the id at 5, so subscriber and group never
        // change after the insert.
        final String sql = id == null
            ? "INSERT INTO subscription (subscription_roleid, subscription_authorid, subscription_filepattern, subscription_templateid, "
              + "subscription_userid, subscription_groupid) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE subscription SET subscription_roleid = ?, subscription_authorid = ?, subscription_filepattern = ?, "
              + "subscription_templateid = ? WHERE subscription_id = ?";
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setInt( 1, roleId );
            // setObject with Types.INTEGER binds a null id as SQL NULL, which setInt cannot do.
            statement.setObject( 2, authorId, Types.INTEGER );
            statement.setString( 3, filePattern );
            statement.setObject( 4, templateId, Types.INTEGER );
            if ( id == null )
            {
                statement.setObject( 5, subscriberId, Types.INTEGER );
                statement.setObject( 6, groupId, Types.INTEGER );
            }
            else
            {
                statement.setInt( 5, id );
            }
            statement.executeUpdate();
            // Only an insert produces a key; reading it gives the object its id, so the next write
            // updates the row.
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
    }

    @Override
    public String toString()
    {
        return "subscription " + id;
    }

    /** Saves a stored subscription after a change (following the engine's save mode). */
    private void changed()
    {
        if ( id != null )
            save();
    }
}
