/*
 * Models a user group stored in table groupdescription. The ResultSet constructor loads a row in
 * COLUMNS order, setters change fields, and write, reached through the engine's save, inserts a
 * new group together with its self-ancestry row or updates the mutable columns. Boolean columns
 * are stored as Engine.CHAR_Y or CHAR_N strings. Static helpers serve lists and pickers:
 * ALPHA_BY_TITLE and TO_ID for lists, toTree to arrange groups into a filtered forest, and
 * getWhyCanNotDelete for permission checks that walk the group hierarchy through the engine.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.google.common.base.Function;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;


/**
 * A group of users (table groupdescription): its title, where it came from (a directory or single
 * sign-on sync names its distinguished name) and whether it is active.
 */
public class GroupDescription extends EngineObjectBase implements IDropDownItem
{
    /** How a group came to be. */
    public enum GroupType
    {
        /** The built-in group of every user. */
        ALL_USERS,
        /** Made by a synchronization. */
        SYNC,
        /** Made by an administrator or a synchronization that names its directory entry. */
        ADMIN;

        /** Whether the server makes and keeps the group itself (it can't be deleted). */
        public boolean isBuiltIn()
        {
            // Only ALL_USERS counts, so SYNC and ADMIN groups pass getWhyCanNotDelete's built-in
            // check.
            return this == ALL_USERS;
        }
    }

    /** The system the group is kept in step with. */
    public enum GroupSource
    {
        NONE,
        LDAP,
        SAML,
        REMOTE_SYSTEM
    }

    /**
     * Aliased to g; the ResultSet constructor reads by these positions, so adding a column means
     * adding it here and in that constructor at the same place.
     */
    static final String COLUMNS = "g.groupdescription_id, g.groupdescription_guid, g.groupdescription_title, g.groupdescription_type, "
                                  + "g.groupdescription_source, g.groupdescription_ldapdn, g.groupdescription_active, "
                                  + "g.groupdescription_description, g.groupdescription_reportingonly, g.groupdescription_reviewpool, "
                                  + "g.groupdescription_alltemplates, g.groupdescription_defaulttemplateid";

    private Integer id;
    /**
     * Fixed at construction; write's UPDATE never touches the guid or type columns, so they keep
     * the values the row was inserted with.
     */
    private final String guid;
    private String title;
    private final GroupType type;
    private GroupSource source;
    private String ldapDN;
    private boolean active;

    /**
     * A new, unsaved group: empty title, source NONE, active, allowed every template and with no
     * default template; the first write sets the id.
     */
    GroupDescription( Engine engine, String guid, GroupType type )
    {
        super( engine );
        this.guid = guid;
        this.title = "";
        this.type = type;
        this.source = GroupSource.NONE;
        this.active = true;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    GroupDescription( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        // The stored guid is trimmed, so surrounding blanks in the column never reach getGuid.
        this.guid = rs.getString( 2 ).trim();
        this.title = rs.getString( 3 );
        // Type and source are stored by enum name; a name that no constant has makes valueOf throw
        // IllegalArgumentException.
        this.type = GroupType.valueOf( rs.getString( 4 ) );
        this.source = GroupSource.valueOf( rs.getString( 5 ) );
        this.ldapDN = rs.getString( 6 );
        // Any value other than exactly the CHAR_Y string, null included, reads as false.
        this.active = Engine.CHAR_Y.toString().equals( rs.getString( 7 ) );
        this.description = rs.getString( 8 );
        this.reportingOnly = Engine.CHAR_Y.toString().equals( rs.getString( 9 ) );
        this.reviewPool = Engine.CHAR_Y.toString().equals( rs.getString( 10 ) );
        this.allTemplates = Engine.CHAR_Y.toString().equals( rs.getString( 11 ) );
        // A NULL default template reads as 0 through getInt, matching write, which stores 0 as
        // NULL.
        this.defaultTemplateId = rs.getInt( 12 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public GroupType getType()
    {
        return type;
    }

    public GroupSource getSource()
    {
        return source;
    }

    public void setSource( GroupSource source )
    {
        this.source = source;
    }

    /** The distinguished name of the directory entry the group is synchronized with, null if none. */
    public String getLdapDN()
    {
        return ldapDN;
    }

    public void setLdapDN( String ldapDN )
    {
        this.ldapDN = ldapDN;
    }

    public boolean isActive()
    {
        return active;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO groupdescription (groupdescription_guid, groupdescription_title, groupdescription_type, groupdescription_source, "
                + "groupdescription_ldapdn, groupdescription_active, groupdescription_description, groupdescription_reportingonly, "
                + "groupdescription_reviewpool, groupdescription_alltemplates, groupdescription_defaulttemplateid) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setString( 1, guid );
                insert.setString( 2, title );
                insert.setString( 3, type.name() );
                insert.setString( 4, source.name() );
                insert.setString( 5, ldapDN );
                insert.setString( 6, ( active ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                insert.setString( 7, description );
                insert.setString( 8, ( reportingOnly ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                insert.setString( 9, ( reviewPool ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                insert.setString( 10, ( allTemplates ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                // Ids of 0 or less become SQL NULL rather than a reference to template 0; e.g.
                // defaultTemplateId 0 writes NULL, which the reading constructor turns back into
                // 0.
                if ( defaultTemplateId > 0 )
                    insert.setInt( 11, defaultTemplateId );
                else
                    insert.setNull( 11, java.sql.Types.INTEGER );
                insert.executeUpdate();
                // The generated key must be read before the ancestry insert, which needs the new
                // id.
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
            // Pairs the new id with itself in groupancestry, so that table holds a row for the
            // group before any relation to other groups is added.
            try ( PreparedStatement ancestry = connection.prepareStatement(
                "INSERT INTO groupancestry (groupancestry_ancestorid, groupancestry_descendantid) VALUES (?, ?)" ) )
            {
                ancestry.setInt( 1, id );
                ancestry.setInt( 2, id );
                ancestry.executeUpdate();
            }
        }
        else
        {
            // Guid and type are left out, so they can't change after insertion; no ancestry row is
            // touched on update.
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE groupdescription SET groupdescription_title = ?, groupdescription_source = ?, groupdescription_ldapdn = ?, "
                + "groupdescription_active = ?, groupdescription_description = ?, groupdescription_reportingonly = ?, "
                + "groupdescription_reviewpool = ?, groupdescription_alltemplates = ?, groupdescription_defaulttemplateid = ? "
                + "WHERE groupdescription_id = ?" ) )
            {
                update.setString( 1, title );
                update.setString( 2, source.name() );
                update.setString( 3, ldapDN );
                update.setString( 4, ( active ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                update.setString( 5, description );
                update.setString( 6, ( reportingOnly ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                update.setString( 7, ( reviewPool ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                update.setString( 8, ( allTemplates ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                if ( defaultTemplateId > 0 )
                    update.setInt( 9, defaultTemplateId );
                else
                    update.setNull( 9, java.sql.Types.INTEGER );
                update.setInt( 10, id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        // Before its first write a group has no id, so the guid identifies it.
        return "group " + ( id != null ? id : guid ) + " (" + title + ")";
    }
    private String description;
    private boolean reportingOnly;
    private boolean reviewPool;
    /**
     * New groups default to allowing every template; the reading constructor overwrites this with
     * the stored flag.
     */
    private boolean allTemplates = true;
    private int defaultTemplateId;

    /** Orders groups by title, ignoring case, then by id. */
    public static final Comparator<GroupDescription> ALPHA_BY_TITLE = new Comparator<GroupDescription>()
    {
        @Override
        public int compare( GroupDescription a, GroupDescription b )
        {
            final int byTitle = String.CASE_INSENSITIVE_ORDER.compare( a.getTitle(), b.getTitle() );
            if ( byTitle != 0 )
                return byTitle;
            // Ties on title ignoring case, such as "Beta" and "beta", fall through to the ids,
            // with unsaved groups counting as id 0; e.g. ids 7 and 3 put 3 first.
            final int idA = a.getId() == null ? 0 : a.getId();
            final int idB = b.getId() == null ? 0 : b.getId();
            return Integer.compare( idA, idB );
        }
    };

    /** A group's id. */
    public static final Function<GroupDescription, Integer> TO_ID = new Function<GroupDescription, Integer>()
    {
        @Override
        public Integer apply( GroupDescription group )
        {
            // Returns null for an unsaved group.
            return group.getId();
        }
    };

    /** What the group is for, null or "" for no description. */
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setActive( Boolean active )
    {
        // A null argument counts as false.
        this.active = Boolean.TRUE.equals( active );
    }

    /** Whether the group only sorts users for reports: reviews can't be associated with it. */
    public boolean isReportingOnly()
    {
        return reportingOnly;
    }

    public void setReportingOnly( boolean reportingOnly )
    {
        this.reportingOnly = reportingOnly;
    }

    /** Whether the group can take part in reviews as a pool that one of its members serves. */
    public boolean isReviewPool()
    {
        return reviewPool;
    }

    public void setReviewPool( Boolean reviewPool )
    {
        // A null argument counts as false, as in setActive.
        this.reviewPool = Boolean.TRUE.equals( reviewPool );
    }

    /** Whether reviews of the group may use every review template (else those given to the group). */
    public boolean isAllTemplates()
    {
        return allTemplates;
    }

    public void setAllTemplates( boolean allTemplates )
    {
        this.allTemplates = allTemplates;
    }

    /** The id of the review template new reviews of the group start with, 0 for none. */
    public int getDefaultReviewTemplateId()
    {
        return defaultTemplateId;
    }

    public void setDefaultReviewTemplateId( int templateId )
    {
        // Negative ids are clamped to 0, the value meaning no default; e.g. -5 stores 0.
        this.defaultTemplateId = Math.max( templateId, 0 );
    }

    /** Whether the group is kept in step with a remote system's group. */
    public boolean syncedFromRemoteSystem()
    {
        return source == GroupSource.REMOTE_SYSTEM;
    }

    /** The value a drop-down of groups sends: the id. */
    @Override
    public String getValue()
    {
        // String.valueOf of a null Integer yields the text "null", which an unsaved group
        // therefore sends.
        return String.valueOf( id );
    }

    @Override
    public String getDisplayName()
    {
        return title;
    }

    @Override
    public String getHelpText()
    {
        return description;
    }

    /** Why the user may not delete the group, null if the user may. */
    public String getWhyCanNotDelete( User user )
    {
        // Uses the group's own engine for the lookups.
        return getWhyCanNotDelete( getEngine(), user );
    }

    /**
     * Why the user may not delete the group, null if the user may: built-in groups stay; an
     * administrator may delete the others, a group administrator those the user administers
     * directly or through a parent group.
     */
    public String getWhyCanNotDelete( Engine engine, User user )
    {
        // The built-in check comes first, so not even an administrator may delete ALL_USERS.
        if ( type.isBuiltIn() )
            return "The group \"" + title + "\" is built in.";
        if ( user == null )
            return "Nobody is logged in.";
        if ( user.isAdministrator() )
            return null;
        // Copied into a set so that the membership test below goes by equals, which matches groups
        // by id.
        final Set<GroupDescription> administered = new LinkedHashSet<GroupDescription>();
        for ( GroupDescription group : engine.groupsByAdmin( user ) )
            administered.add( group );
        final List<GroupDescription> pending = new ArrayList<GroupDescription>();
        pending.add( this );
        final Set<GroupDescription> seen = new LinkedHashSet<GroupDescription>();
        // Depth-first walk from this group, climbing through what engine.groupsByChildGroup
        // returns for each group visited; meeting an administered group grants deletion, e.g. a
        // user who administers only the grandparent of this group may delete it.
        while ( !pending.isEmpty() )
        {
            final GroupDescription group = pending.remove( pending.size() - 1 );
            // The seen set stops the walk from looping when group relations form a cycle or reach
            // a group twice.
            if ( !seen.add( group ) )
                continue;
            if ( administered.contains( group ) )
                return null;
            pending.addAll( engine.groupsByChildGroup( group ) );
        }
        // Reached when no administered group is met, including when the user administers none.
        return "Only administrators and the administrators of the group may delete it.";
    }

    /** Deletes the group at once, with its memberships, administrators and relations; its reviews keep no group. */
    public void delete()
    {
        // The engine carries out the deletion and its cascade; this object runs no SQL itself.
        getEngine().groupDelete( this );
    }

    /**
     * Arranges the groups (each mapped to its parents, see Engine.groupsRelateParents) as a forest:
     * the returned map takes each group to its children, the top-level groups (no parent among the
     * map's keys) under the null key, each set in the given order. A group that can't be chosen
     * (reporting-only unless allowed, disabled unless allowed) stays only if it is the selected
     * one or has a group below it that stays.
     */
    public static Map<GroupDescription, Set<GroupDescription>> toTree( Map<GroupDescription, Set<GroupDescription>> groupParents,
                                                                       boolean allowReportingOnly, boolean allowDisabled,
                                                                       GroupDescription selected, Comparator<GroupDescription> order )
    {
        final Map<GroupDescription, List<GroupDescription>> children = new HashMap<GroupDescription, List<GroupDescription>>();
        for ( Map.Entry<GroupDescription, Set<GroupDescription>> entry : groupParents.entrySet() )
        {
            // First pass: for each group, every parent that is itself a key and isn't the group
            // gains it as a child. A group left without such a parent goes under the null key, so
            // a group whose parents all lie outside the map becomes top-level.
            boolean hasParent = false;
            if ( entry.getValue() != null )
                for ( GroupDescription parent : entry.getValue() )
                    if ( parent != null && groupParents.containsKey( parent ) && !parent.equals( entry.getKey() ) )
                    {
                        hasParent = true;
                        addChild( children, parent, entry.getKey() );
                    }
            if ( !hasParent )
                addChild( children, null, entry.getKey() );
        }
        // Second pass fills keep for every group; the map is shared across calls, so each group is
        // judged once however many parents it has.
        final Map<GroupDescription, Boolean> keep = new HashMap<GroupDescription, Boolean>();
        for ( GroupDescription group : groupParents.keySet() )
            isKept( group, children, keep, new LinkedHashSet<GroupDescription>(), allowReportingOnly, allowDisabled, selected );
        final Map<GroupDescription, Set<GroupDescription>> tree = new HashMap<GroupDescription, Set<GroupDescription>>();
        // The null key is always present, with an empty set when no group is top-level or all
        // top-level groups are dropped.
        tree.put( null, new LinkedHashSet<GroupDescription>() );
        for ( Map.Entry<GroupDescription, List<GroupDescription>> entry : children.entrySet() )
        {
            // Dropped groups get no entry of their own; a kept group's entry holds only its kept
            // children.
            if ( entry.getKey() != null && !Boolean.TRUE.equals( keep.get( entry.getKey() ) ) )
                continue;
            final List<GroupDescription> kept = new ArrayList<GroupDescription>();
            for ( GroupDescription child : entry.getValue() )
                if ( Boolean.TRUE.equals( keep.get( child ) ) )
                    kept.add( child );
            // Sorting by the given comparator before copying into a LinkedHashSet fixes each set's
            // iteration order.
            Collections.sort( kept, order );
            tree.put( entry.getKey(), new LinkedHashSet<GroupDescription>( kept ) );
        }
        // E.g. top-level A with child B, B reporting-only with an active child C, and
        // allowReportingOnly false: C is kept, so B stays to lead to it, and the tree maps null to
        // {A}, A to {B} and B to {C}.
        return tree;
    }

    private static void addChild( Map<GroupDescription, List<GroupDescription>> children, GroupDescription parent, GroupDescription child )
    {
        // Creates each parent's list when it is first needed; the null parent collects the
        // top-level groups.
        List<GroupDescription> list = children.get( parent );
        if ( list == null )
        {
            list = new ArrayList<GroupDescription>();
            children.put( parent, list );
        }
        if ( !list.contains( child ) )
            list.add( child );
    }

    private static boolean isKept( GroupDescription group, Map<GroupDescription, List<GroupDescription>> children,
                                   Map<GroupDescription, Boolean> keep, Set<GroupDescription> path, boolean allowReportingOnly,
                                   boolean allowDisabled, GroupDescription selected )
    {
        // A group already judged returns its stored answer, so shared subtrees are not walked
        // again.
        final Boolean known = keep.get( group );
        if ( known != null )
            return known;
        // A group already on the current path means a cycle; it counts as not kept for this branch
        // and nothing is stored for it.
        if ( !path.add( group ) )
            return false;
        // A group is choosable when both filters let it pass, and the selected group always is,
        // whatever its flags.
        boolean kept = ( allowReportingOnly || !group.isReportingOnly() ) && ( allowDisabled || group.isActive() )
                       || group.equals( selected );
        final List<GroupDescription> below = children.get( group );
        // A group with no children entry is a leaf and keeps its own verdict. The
        // non-short-circuiting |= visits every child even after kept is true, so each descendant
        // gets its keep entry.
        if ( below != null )
            for ( GroupDescription child : below )
                kept |= isKept( child, children, keep, path, allowReportingOnly, allowDisabled, selected );
        // Removed from the path before storing, so a later route to the group through another
        // parent uses the stored answer rather than the cycle check.
        path.remove( group );
        keep.put( group, kept );
        return kept;
    }

    /** The review template new reviews of the group start with, null for none. */
    public ReviewTemplate getDefaultReviewTemplate()
    {
        // 0 means none and skips the engine lookup.
        return defaultTemplateId == 0 ? null : getEngine().reviewTemplateById( defaultTemplateId );
    }

    /** Makes the template the one new reviews of the group start with (none for null), and saves the group. */
    public void setDefaultReviewTemplate( ReviewTemplate template )
    {
        // Goes through setDefaultReviewTemplateId, then save(false), which follows the engine's
        // save mode and throws for a disconnected copy.
        setDefaultReviewTemplateId( template == null ? 0 : template.getId() );
        save();
    }

    /** The active review templates the group's reviews may use: every one when isAllTemplates, else those given to the group. */
    public List<ReviewTemplate> getEnabledTemplates()
    {
        // With allTemplates the engine's active templates are returned as it lists them, and the
        // group's own assignments are ignored.
        if ( allTemplates )
            return getEngine().getReviewTemplatesList( Engine.ReviewTemplateActiveState.onlyActive, 0 );
        final List<ReviewTemplate> enabled = new ArrayList<ReviewTemplate>();
        // Otherwise only the templates the engine links to this group, minus inactive ones; the
        // list is empty if none are assigned or all are inactive.
        for ( ReviewTemplate template : getEngine().templatesByGroup( this ) )
            if ( template.isActive() )
                enabled.add( template );
        return enabled;
    }
}
