package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * A review (table review): its title, creator and creation, phase (stored as Phase.getDbCode)
 * and who may see it (stored as ReviewAccess.getCode).
 */
public class Review extends EngineObjectBase implements Comparable<Review>
{
    static final String COLUMNS = "r.review_id, r.review_title, r.review_creationdate, r.review_creatorid, r.review_phaseid, "
                                  + "r.review_privateview, r.review_lastphasechangedateinsecs";

    /** An event of the timeline that the review's own row records: its creation or its last phase change. */
    private static final class TableEvent implements IReviewEvent
    {
        private final Review review;
        private final String message;
        private final Date timestamp;

        TableEvent( Review review, String message, Date timestamp )
        {
            this.review = review;
            this.message = message;
            this.timestamp = timestamp;
        }

        public Review getReview()
        {
            return review;
        }

        public String getTimelineMessage()
        {
            return message;
        }

        public Date getTimestamp()
        {
            return timestamp;
        }
    }

    private Integer id;
    private String title;
    private final Date creationDate;
    private final int creatorId;
    private Phase phase;
    private ReviewAccess reviewAccess;
    private Long lastPhaseChangeSecs;

    Review( Engine engine, User creator, String title, ReviewAccess reviewAccess )
    {
        super( engine );
        this.title = title;
        this.creationDate = new Date();
        this.creatorId = creator.getId();
        this.phase = Phase.PLANNING;
        this.reviewAccess = reviewAccess;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Review( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.title = rs.getString( 2 );
        this.creationDate = UserData.toDate( rs.getTimestamp( 3, DatabaseEngineImplementation.utcCalendar() ) );
        this.creatorId = rs.getInt( 4 );
        this.phase = Phase.fromDbCode( rs.getInt( 5 ) );
        this.reviewAccess = ReviewAccess.fromCode( rs.getString( 6 ).charAt( 0 ) );
        final long secs = rs.getLong( 7 );
        this.lastPhaseChangeSecs = rs.wasNull() ? null : secs;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public User getCreator()
    {
        return getEngine().loadEngineObjectById( User.class, creatorId );
    }

    public Phase getPhase()
    {
        return phase;
    }

    public ReviewAccess getReviewAccess()
    {
        return reviewAccess;
    }

    /**
     * "Review #id: title"; htmlize turns line breaks in the title into br elements.
     */
    public String getDisplayText( boolean htmlize )
    {
        final String text = "Review #" + id + ": " + title;
        return htmlize ? text.replaceAll( "\r?\n", "<br/>" ) : text;
    }

    /** The events that the review's row records, the latest first. */
    List<IReviewEvent> getTableEvents()
    {
        final List<IReviewEvent> events = new ArrayList<IReviewEvent>();
        if ( lastPhaseChangeSecs != null )
            events.add( new TableEvent( this, "Phase changed to " + phase.getName(), new Date( lastPhaseChangeSecs * 1000L ) ) );
        final User creator = getCreator();
        events.add( new TableEvent( this, "Created by " + ( creator == null ? "user " + creatorId : creator.getDisplayName() ) + ": " + title,
                                    creationDate ) );
        return events;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO review (review_title, review_creationdate, review_creatorid, review_phaseid, review_privateview, "
                + "review_lastphasechangedateinsecs) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setString( 1, title );
                UserData.setTimestamp( insert, 2, creationDate );
                insert.setInt( 3, creatorId );
                insert.setInt( 4, phase.getDbCode() );
                insert.setString( 5, String.valueOf( reviewAccess.getCode() ) );
                if ( lastPhaseChangeSecs == null )
                    insert.setNull( 6, Types.BIGINT );
                else
                    insert.setLong( 6, lastPhaseChangeSecs );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE review SET review_title = ?, review_phaseid = ?, review_privateview = ?, review_lastphasechangedateinsecs = ? "
                + "WHERE review_id = ?" ) )
            {
                update.setString( 1, title );
                update.setInt( 2, phase.getDbCode() );
                update.setString( 3, String.valueOf( reviewAccess.getCode() ) );
                if ( lastPhaseChangeSecs == null )
                    update.setNull( 4, Types.BIGINT );
                else
                    update.setLong( 4, lastPhaseChangeSecs );
                update.setInt( 5, id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        return "review " + ( id != null ? id : title );
    }

    /** The comments in the review's conversations, the oldest first. */
    public List<Comment> getComments()
    {
        return getEngine().commentsByReview( this );
    }

    /** The defects in the review's conversations, the oldest first. */
    public List<Defect> getDefects()
    {
        return getEngine().defectsByReview( this );
    }

    /** The changelists added to the review, in the order they were uploaded. */
    public List<Changelist> getChangelists()
    {
        return getEngine().changelistsByReview( this );
    }

    /**
     * The other versions of the version's file (same path) in the review's changelists that were
     * uploaded before it, or at any time with includeLaterUploads; the first uploaded first.
     */
    public List<Version> getReviewableRelatedVersions( Version version, boolean includeLaterUploads )
    {
        final List<Version> related = new ArrayList<Version>();
        for ( Changelist changelist : getChangelists() )
            for ( Version other : changelist.getVersions() )
                if ( !other.equals( version ) && other.getFilePath().equals( version.getFilePath() )
                     && ( includeLaterUploads || other.getId() < version.getId() ) )
                    related.add( other );
        related.sort( ( a, b ) -> a.getId().compareTo( b.getId() ) );
        return related;
    }

    /** The spans of time users spent on the review, the first started first. */
    public List<Activity> getActivity()
    {
        return getEngine().activitiesByReview( this );
    }

    /** The user's assignment in the review (the first, when the user has several), null if the user takes no part. */
    public Assignment getAssignmentForUser( User user )
    {
        final List<Assignment> assignments = getEngine().assignmentsByReviewAndUser( this, user );
        return assignments.isEmpty() ? null : assignments.get( 0 );
    }

    /** The users who take part in the review in an author role, by login. */
    public List<User> getAuthors()
    {
        return getEngine().authorsByReview( this );
    }

    /**
     * Whether the user may see the review's content, as its access setting says (the review's
     * group: the group of the review; participants: users with an assignment); administrators
     * see every review.
     */
    public boolean canAccessContent( User user )
    {
        if ( user == null )
            return false;
        if ( user.isAdministrator() || reviewAccess == ReviewAccess.ANYONE )
            return true;
        final boolean participant = getAssignmentForUser( user ) != null;
        final GroupDescription group = getEngine().groupOfReview( this );
        final boolean member = group != null && getEngine().groupsByUser( user ).contains( group );
        switch ( reviewAccess )
        {
            case GROUP:
                return member;
            case PARTICIPANTS:
                return participant;
            case GROUP_PARTICIPANTS:
                return member && participant;
            default:
                return member || participant;
        }
    }

    /** The latest uploaded version of each file of the review's changelists, by path (Version.BY_FILEPATH_COMPARATOR). */
    public List<Version> getMostRecentVersions()
    {
        final java.util.Map<String, Version> latest = new java.util.HashMap<String, Version>();
        for ( Changelist changelist : getChangelists() )
            for ( Version version : changelist.getVersions() )
            {
                final Version known = latest.get( version.getFilePath() );
                if ( known == null || known.getId() < version.getId() )
                    latest.put( version.getFilePath(), version );
            }
        final List<Version> result = new ArrayList<Version>( latest.values() );
        result.sort( Version.BY_FILEPATH_COMPARATOR );
        return result;
    }

    /** Reviews in the order they were created (by id; one not written yet comes last). */
    @Override
    public int compareTo( Review other )
    {
        if ( id == null || other.id == null )
            return id == null ? ( other.id == null ? 0 : 1 ) : -1;
        return id.compareTo( other.id );
    }

    /** Moves the review to the phase now (see Workflow.changeReviewPhase). */
    void changePhase( Phase newPhase )
    {
        phase = newPhase;
        lastPhaseChangeSecs = System.currentTimeMillis() / 1000L;
        save();
    }

    /**
     * Adds the user's changelist to the review's materials; null when it is in the review then,
     * else why it could not be added. postCommit: the changelist holds committed changes, so a
     * changelist of the same commit (same SCM and identifier) in the review is the same material;
     * skipIfExists: material the review holds already is left as it is, else adding it again is
     * an error; linkPreviousVersions: each version of the changelist that has no previous version
     * gets the review's latest version of its path as its previous one (so that it is compared
     * with the last round); recordActivity: the upload counts as the user's activity on the review.
     */
    public String addChangelist( Changelist changelist, User user, boolean postCommit, boolean skipIfExists, boolean linkPreviousVersions,
                                 boolean recordActivity )
    {
        for ( Changelist held : getChangelists() )
        {
            final boolean sameCommit = postCommit && changelist.getScmIdentifier() != null
                                       && changelist.getScmIdentifier().equals( held.getScmIdentifier() )
                                       && changelist.getScm().getId().equals( held.getScm().getId() );
            if ( held.getId().equals( changelist.getId() ) || sameCommit )
                return skipIfExists ? null : "The changelist " + ( sameCommit ? changelist.getScmIdentifier() : changelist.getId() )
                                                                 + " is already in " + getDisplayText( false ) + ".";
        }
        final List<Version> latest = linkPreviousVersions ? getMostRecentVersions() : new ArrayList<Version>();
        if ( id == null )
            save( true );
        getEngine().reviewChangelistLink( this, changelist );
        for ( Version version : changelist.getVersions() )
            if ( version.getPreviousVersion() == null )
                for ( Version before : latest )
                    if ( before.getFilePath().equals( version.getFilePath() ) )
                        version.setPreviousVersion( before );
        if ( recordActivity )
            Workflow.registerUserActivity( user, this, "Upload" );
        Workflow.wakeParticipants( this, user, com.welvitro.ccollab.datamodel.client.ActivityType.File );
        return null;
    }

    /** Why the user may not see the review's content (see canAccessContent), null when the user may. */
    public String whyIsNotAllowedToAccessContent( User user )
    {
        return canAccessContent( user ) ? null : "You are not allowed to see the content of " + getDisplayText( false ) + ".";
    }

    /** Every version of the review's changelists and each version they are compared with, once each. */
    public List<Version> getAllVersionsWithPrevious()
    {
        final java.util.Set<Version> result = new java.util.LinkedHashSet<Version>();
        for ( Changelist changelist : getChangelists() )
            for ( Version version : changelist.getVersions() )
            {
                result.add( version );
                if ( version.getPreviousVersion() != null )
                    result.add( version.getPreviousVersion() );
            }
        return new ArrayList<Version>( result );
    }

    /** The group the review is associated with, null when none. */
    public GroupDescription getGroup()
    {
        return getEngine().groupOfReview( this );
    }

    /** The versions of all the review's changelists, in the order the changelists were uploaded. */
    public List<Version> getAllVersions()
    {
        final List<Version> versions = new ArrayList<Version>();
        for ( Changelist changelist : getChangelists() )
            versions.addAll( changelist.getVersions() );
        return versions;
    }

    /** The assignments of users to the review, the first made first. */
    public List<Assignment> getUserAssignments()
    {
        return getEngine().assignmentsByReview( this );
    }

    /** The values of the review's custom fields (category AdminReviewFields). */
    public MetaDataObject getUserDefinedFields()
    {
        return MetaDataObject.createFromCategory( getEngine(), "AdminReviewFields", this );
    }

    /** The participants' values of the participant custom fields (category AdminReviewParticipantFields), a value per user. */
    public MetaDataObject getParticipantFields()
    {
        return MetaDataObject.createFromCategory( getEngine(), "AdminReviewParticipantFields", this );
    }

    /** The review template whose custom fields the review has, null when it has none. */
    public ReviewTemplate getTemplate()
    {
        return getId() == null ? null : getEngine().reviewTemplateOf( this );
    }

    /**
     * The review's latest upload of the change the SCM identifies so (the last uploaded
     * changelist with that identifier), null when the review holds none.
     */
    public Changelist getMostRecentChangelist( String scmIdentifier )
    {
        Changelist latest = null;
        for ( Changelist changelist : getChangelists() )
            if ( scmIdentifier != null && scmIdentifier.equals( changelist.getScmIdentifier() ) )
                latest = changelist;
        return latest;
    }

    /**
     * The log of the changes the review's materials were uploaded from, in the order the
     * clients reported it (ReviewService.addFiles keeps the longest, joined); empty when none was
     * reported.
     */
    public List<String> getChangelistLog()
    {
        return getEngine().reviewChangelistLog( this );
    }

    /** Replaces the review's changelist log (see getChangelistLog), at once. */
    public void setChangelistLog( List<String> changelistLog )
    {
        getEngine().reviewChangelistLogSet( this, changelistLog );
    }

    /** A user in a role, as a review's participants are listed to be set (see setAssignments). */
    public static class AssignmentInfo
    {
        public final User user;
        public Role role;

        public AssignmentInfo( User user, Role role )
        {
            this.user = user;
            this.role = role;
        }
    }

    /** A group's review pool in a role, as a review's pool assignments are listed to be set (see setPoolAssignments). */
    public static class PoolAssignmentInfo
    {
        public final GroupDescription pool;
        public final Role role;

        public PoolAssignmentInfo( GroupDescription pool, Role role )
        {
            this.pool = pool;
            this.role = role;
        }
    }

    /** All the review's assignments: those of users and the review pool assignments nobody took yet; the first made first. */
    public List<Assignment> getAllAssignments()
    {
        return getEngine().assignmentsByReviewWithPools( this );
    }

    /** The review pool assignments that nobody has taken yet, the first made first. */
    public List<Assignment> getUnassignedReviewPoolAssignments()
    {
        final List<Assignment> result = new ArrayList<Assignment>();
        for ( Assignment assignment : getAllAssignments() )
            if ( assignment.getUser() == null )
                result.add( assignment );
        return result;
    }

    /** The users in their roles (see getUserAssignments), a list to change and hand to setAssignments. */
    public List<AssignmentInfo> getUserAssignmentInfos()
    {
        final List<AssignmentInfo> result = new ArrayList<AssignmentInfo>();
        for ( Assignment assignment : getUserAssignments() )
            result.add( new AssignmentInfo( assignment.getUser(), assignment.getRole() ) );
        return result;
    }

    /** The groups in their roles of the review pool assignments nobody took, a list to change and hand to setPoolAssignments. */
    public List<PoolAssignmentInfo> getUnassignedReviewPoolAssignmentInfos()
    {
        final List<PoolAssignmentInfo> result = new ArrayList<PoolAssignmentInfo>();
        for ( Assignment assignment : getUnassignedReviewPoolAssignments() )
            result.add( new PoolAssignmentInfo( assignment.getPoolGroup(), assignment.getRole() ) );
        return result;
    }

    /** The enabled roles of the review template's role template (of the standard one for a review without template), by id. */
    public List<Role> getPossibleRoles()
    {
        final ReviewTemplate template = getTemplate();
        if ( template != null )
            return template.getRoles( true );
        final String standard = getEngine().roleStandardTemplateName();
        return standard == null ? new ArrayList<Role>() : getEngine().rolesFind( standard, true );
    }

    /**
     * Whether the user may take part in the review: an active user who may see it as a participant
     * (a member of the review's group, or an administrator, where its access requires the group).
     */
    public boolean isAllowedToParticipate( User user )
    {
        if ( user == null || !user.isActive() )
            return false;
        if ( !reviewAccess.requiresGroupAccess() || user.isAdministrator() )
            return true;
        final GroupDescription group = getGroup();
        return group != null && getEngine().groupsByUser( user ).contains( group );
    }

    /**
     * Whether the group's members may take review pool assignments of the review: an active group
     * offered as a review pool, which is the review's group where its access requires the group.
     */
    public boolean isAllowedToParticipate( GroupDescription group )
    {
        if ( group == null || !group.isActive() || !group.isReviewPool() )
            return false;
        return !reviewAccess.requiresGroupAccess() || group.equals( getGroup() );
    }

    /**
     * Makes the users in their roles the review's participants on the actor's behalf: a user who
     * keeps the role keeps the assignment (and where they stand), a user in another role is moved
     * to it, users not listed leave the review, and users new to it are invited (the review
     * invitation goes to each but the actor). The same user in the same role twice counts once.
     */
    public void setAssignments( User actor, List<AssignmentInfo> assignmentInfos )
    {
        if ( id == null )
            save( true );
        final List<Assignment> left = new ArrayList<Assignment>( getUserAssignments() );
        final List<AssignmentInfo> wanted = new ArrayList<AssignmentInfo>();
        for ( AssignmentInfo info : assignmentInfos )
        {
            boolean listed = false;
            for ( AssignmentInfo other : wanted )
                listed |= other.user.equals( info.user ) && other.role.equals( info.role );
            if ( !listed )
                wanted.add( info );
        }
        final List<AssignmentInfo> changes = new ArrayList<AssignmentInfo>();
        for ( AssignmentInfo info : wanted )
        {
            Assignment kept = null;
            for ( Assignment assignment : left )
                if ( kept == null && assignment.getUser().equals( info.user ) && assignment.getRole().equals( info.role ) )
                    kept = assignment;
            if ( kept != null )
                left.remove( kept );
            else
                changes.add( info );
        }
        for ( AssignmentInfo info : changes )
        {
            Assignment moved = null;
            for ( Assignment assignment : left )
                if ( moved == null && assignment.getUser().equals( info.user ) )
                    moved = assignment;
            if ( moved != null )
            {
                left.remove( moved );
                moved.changeRole( info.role );
            }
            else
            {
                new Assignment( getEngine(), this, info.user, info.role.getId() ).save( true );
                if ( !info.user.equals( actor ) )
                    Workflow.notifyAbout( NotificationTemplate.TemplateType.REVIEW_INVITATION, actor, info.user, null, this );
            }
        }
        for ( Assignment assignment : left )
            getEngine().assignmentDelete( assignment );
    }

    /**
     * Makes the groups in their roles the review pool assignments that nobody took, on the actor's
     * behalf: each listed group and role keeps an untaken assignment of it (one each, as often as
     * listed), untaken assignments not listed are dropped, and the members of each group newly
     * given one are invited. Assignments that members took stay.
     */
    public void setPoolAssignments( User actor, List<PoolAssignmentInfo> poolAssignmentInfos )
    {
        if ( id == null )
            save( true );
        final List<Assignment> left = getUnassignedReviewPoolAssignments();
        for ( PoolAssignmentInfo info : poolAssignmentInfos )
        {
            Assignment kept = null;
            for ( Assignment assignment : left )
                if ( kept == null && assignment.getPoolGroup().equals( info.pool ) && assignment.getRole().equals( info.role ) )
                    kept = assignment;
            if ( kept != null )
                left.remove( kept );
            else
            {
                new Assignment( getEngine(), this, info.pool, info.role.getId() ).save( true );
                Workflow.notifyAbout( NotificationTemplate.TemplateType.REVIEW_INVITATION, actor, null, info.pool, this );
            }
        }
        for ( Assignment assignment : left )
            getEngine().assignmentDelete( assignment );
    }

    /** The checklists added to the review, in the order they were added. */
    public List<Checklist> getChecklists()
    {
        return getEngine().reviewChecklists( this );
    }

    /**
     * Adds the checklist to the review on the user's behalf: an unchecked copy of each of its items
     * (saved at once); a checklist the review has already stays as it is.
     */
    public void addChecklist( Checklist checklist, User user )
    {
        getEngine().reviewChecklistAdd( this, checklist );
        Workflow.registerUserActivity( user, this, "Checklist" );
    }

    /** Takes the checklist out of the review on the user's behalf: the review's items of it and their history are deleted at once. */
    public void removeChecklist( Checklist checklist, User user )
    {
        getEngine().reviewChecklistRemove( this, checklist );
        Workflow.registerUserActivity( user, this, "Checklist" );
    }

    /** The items of the review's checklist with the id (of all its checklists when null), in their order. */
    public List<ReviewChecklistItem> getChecklistItems( Integer checklistId )
    {
        return getId() == null ? new ArrayList<ReviewChecklistItem>() : getEngine().getReviewChecklistItems( getId(), checklistId );
    }

    /**
     * The values of the active custom fields of the review's checklists that its checklist items
     * hold, all items seen together (see MetaDataObject.createCombined).
     */
    public MetaDataObject getChecklistCustomFields()
    {
        final List<MetaDataDescription> fields = new ArrayList<MetaDataDescription>();
        for ( Checklist checklist : getChecklists() )
            for ( MetaDataDescription field : checklist.getMetaDataFieldDescriptions( true ) )
                if ( !fields.contains( field ) )
                    fields.add( field );
        return MetaDataObject.createCombined( getEngine(), fields, getChecklistItems( null ) );
    }

    /**
     * The review's uploaded versions of the path of the version (the file's history, see
     * LogicalFileHistory): of the path it was uploaded with, or of the path of an uploaded
     * version it is the previous version of; empty when the version is not in the review.
     */
    private List<Version> uploadedVersionsOfFile( Version version )
    {
        final List<Version> all = getAllVersions();
        String path = null;
        for ( Version uploaded : all )
            if ( uploaded.equals( version ) )
                path = uploaded.getFilePath();
        for ( Version uploaded : all )
            if ( path == null && version.equals( uploaded.getPreviousVersion() ) )
                path = uploaded.getFilePath();
        final List<Version> result = new ArrayList<Version>();
        for ( Version uploaded : all )
            if ( uploaded.getFilePath().equals( path ) )
                result.add( uploaded );
        return result;
    }

    /**
     * The history in the review of the file the version belongs to (see uploadedVersionsOfFile).
     *
     * @throws IllegalArgumentException when the version is not in the review
     */
    public com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory getCanonicalLogicalFileHistory( Version version )
    {
        final List<Version> uploaded = uploadedVersionsOfFile( version );
        if ( uploaded.isEmpty() )
            throw new IllegalArgumentException( version + " is not in " + getDisplayText( false ) );
        return new com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory( this, uploaded.get( 0 ).getFilePath(), uploaded );
    }

    /**
     * The id of the first version of the version's file in the review: the first one uploaded
     * with uploadedOnly, else the file before the review when there is one (see
     * LogicalFileHistory.getBase); null when the version is not in the review.
     */
    public Integer getInitialVersion( Version version, boolean uploadedOnly )
    {
        final List<Version> uploaded = uploadedVersionsOfFile( version );
        if ( uploaded.isEmpty() )
            return null;
        final Version first = uploaded.get( 0 );
        final Version base = first.getPreviousVersion();
        return uploadedOnly || base == null ? first.getId() : base.getId();
    }

    /** The review's version with the id: an uploaded one or one an uploaded version is compared with; null when there is none. */
    public Version getVersion( int versionId )
    {
        for ( Version version : getAllVersionsWithPrevious() )
            if ( version.getId() == versionId )
                return version;
        return null;
    }

    /** The threads of all the review's conversations, each where it was started (see ChatThreadSetFactory). */
    public com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet getConversations()
    {
        return new com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory( this ).getThreadSet( null, null );
    }

    /**
     * When something last happened in the review: the latest of its creation, its last phase
     * change, and its recorded activity, comments, defects, review events and uploads.
     */
    public Date getLastActivity()
    {
        Date latest = creationDate;
        if ( lastPhaseChangeSecs != null && lastPhaseChangeSecs * 1000L > latest.getTime() )
            latest = new Date( lastPhaseChangeSecs * 1000L );
        final Date recorded = getEngine().reviewLastRecordedActivity( this );
        return recorded != null && recorded.after( latest ) ? recorded : latest;
    }

    /** When the review is due, null when it has no deadline. */
    public Date getDeadline()
    {
        return getEngine().reviewDeadline( this );
    }

    /** Makes the date (null: none) the review's deadline, at once. */
    public void setDeadline( Date deadline )
    {
        getEngine().reviewColumnSet( this, "review_deadline", deadline );
    }

    public void setTitle( String title )
    {
        this.title = title;
        save();
    }

    /** Associates the review with the group (null: none), at once. */
    public void setGroup( GroupDescription group )
    {
        getEngine().reviewColumnSet( this, "review_groupid", group == null ? null : group.getId() );
    }

    /** Who may see the review from now on (see canAccessContent). */
    public void setReviewAccess( ReviewAccess reviewAccess )
    {
        this.reviewAccess = reviewAccess;
        save();
    }

    /**
     * Gives the review the template (null: none) on the actor's behalf, at once: the review has
     * the template's custom fields, and its participants (review pools nobody took included) move
     * to the same kind of role (moderator, author, reviewer, observer) of the template's role
     * template; a change to the review, which participants who wait for any activity see.
     */
    public void setTemplate( ReviewTemplate template, User actor )
    {
        getEngine().reviewColumnSet( this, "review_customfieldtemplateid", template == null ? null : template.getId() );
        final String standard = getEngine().roleStandardTemplateName();
        final List<Role> roles = template != null ? template.getRoles( false )
            : standard == null ? new ArrayList<Role>() : getEngine().rolesFind( standard, false );
        for ( Assignment assignment : getAllAssignments() )
            for ( Role role : roles )
                if ( role.getSystemName().equals( assignment.getRole().getSystemName() ) && !role.equals( assignment.getRole() ) )
                    assignment.changeRole( role );
        Workflow.wakeParticipants( this, actor, com.welvitro.ccollab.datamodel.client.ActivityType.Any );
    }

    /** Deletes the review with its participants, conversations, checklists, activity and custom field values, at once (see Engine.reviewDelete). */
    public void delete()
    {
        com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor.reviewChanged( this, false, true );
        getEngine().reviewDelete( this );
    }

    /**
     * The values of the review's internal fields: the active review custom fields (category
     * AdminReviewFields) that its template doesn't offer users (all of them without a template),
     * e.g. those an integration sets.
     */
    public MetaDataObject getInternalReviewFields()
    {
        final ReviewTemplate template = getTemplate();
        final List<MetaDataDescription> fields = new ArrayList<MetaDataDescription>( getEngine().metaDataDescriptionsForCategory( "AdminReviewFields", true ) );
        if ( template != null )
            fields.removeAll( template.getReviewFieldDescriptions( false ) );
        return MetaDataObject.createFromFields( getEngine(), fields, this );
    }

    /**
     * Why the user may not add the changelist (null: any) to the review's materials, null when
     * the user may: the user must see the review's content, the review must still be at work, the
     * changelist must not be in it yet, and the user must be an administrator, its creator, or
     * one of its participants (with uploads restricted, see isUploadRestricted, one of its
     * authors).
     */
    public String getNoChangelistAttachMessage( User user, Changelist changelist )
    {
        final String access = whyHasNoAccess( user );
        if ( access != null )
            return access;
        if ( phase.isTerminal() )
            return getDisplayText( false ) + " is " + phase.getName().toLowerCase( java.util.Locale.ROOT ) + "; no materials can be added to it.";
        if ( changelist != null && getChangelists().contains( changelist ) )
            return "The changelist " + changelist.getId() + " is already in " + getDisplayText( false ) + ".";
        if ( user.isAdministrator() || isCreator( user ) )
            return null;
        if ( isUploadRestricted() )
            return hasRoleThat( user, Role::isAuthor ) ? null
                : "Only the creator and the authors of " + getDisplayText( false ) + " can add materials to it.";
        return getAssignmentForUser( user ) != null ? null : "Only the participants of " + getDisplayText( false ) + " can add materials to it.";
    }

    /**
     * Whether only the creator, the authors and administrators may add materials to the review:
     * its own setting, else the system's (reviewUploadRestricted).
     */
    public boolean isUploadRestricted()
    {
        final Boolean own = getEngine().reviewUploadRestricted( this );
        return own != null ? own : getEngine().getSystemGlobals().getReviewUploadRestricted();
    }

    /** Gives the review its own upload restriction (see isUploadRestricted), at once. */
    public void setUploadRestricted( boolean restricted )
    {
        getEngine().reviewColumnSet( this, "review_uploadrestricted", restricted ? "Y" : "N" );
    }

    /** Whether the user may cancel (or delete) the review (see whyIsNotAllowedToCancelReview). */
    public boolean isAllowedToCancelReview( User user )
    {
        return whyIsNotAllowedToCancelReview( user ) == null;
    }

    /**
     * Why the user may not cancel the review, null when the user may: a review still at work is
     * cancelled by administrators, and with the setting allowDeleteReviews also by its creator
     * and its authors.
     */
    public String whyIsNotAllowedToCancelReview( User user )
    {
        if ( user == null )
            return "You must be logged in to cancel " + getDisplayText( false ) + ".";
        if ( phase.isTerminal() )
            return getDisplayText( false ) + " is " + phase.getName().toLowerCase( java.util.Locale.ROOT ) + "; it can't be cancelled.";
        if ( user.isAdministrator() )
            return null;
        if ( !getEngine().getSystemGlobals().getAllowDeleteReviews() )
            return "Only administrators can cancel reviews.";
        return isCreator( user ) || hasRoleThat( user, Role::isAuthor ) ? null
            : "Only the creator and the authors of " + getDisplayText( false ) + " and administrators can cancel it.";
    }

    /**
     * Why the user may not move the review to the Annotating phase, null when the user may: the
     * review must be in planning, and the user must see its content and be its creator, one of its
     * authors or an administrator.
     */
    public String whyIsNotAllowedToAnnotateReview( User user )
    {
        final String access = whyHasNoAccess( user );
        if ( access != null )
            return access;
        if ( phase != Phase.PLANNING )
            return getDisplayText( false ) + " is in the " + phase.getName() + " phase; only reviews in planning can go to annotating.";
        return user.isAdministrator() || isCreator( user ) || hasRoleThat( user, Role::isAuthor ) ? null
            : "Only the creator and the authors of " + getDisplayText( false ) + " can annotate it.";
    }

    /**
     * Why the user may not change the review's general information (title, template, deadline,
     * group, access, custom fields), null when the user may: the user must see its content; a
     * cancelled or rejected review stays as it is, and a completed one too unless the setting
     * allowEditReviewDetailsAfterComplete allows it (administrators may always); the user must be
     * an administrator, its creator, or a participant whose role may modify its general information.
     */
    public String whyIsNotAllowedToModify( User user )
    {
        final String access = whyHasNoAccess( user );
        if ( access != null )
            return access;
        if ( user.isAdministrator() )
            return null;
        if ( phase.isFail() || phase == Phase.COMPLETED && !getEngine().getSystemGlobals().getAllowEditReviewDetailsAfterComplete() )
            return getDisplayText( false ) + " is " + phase.getName().toLowerCase( java.util.Locale.ROOT ) + "; its general information can't be changed.";
        return isCreator( user ) || hasRoleThat( user, Role::isAllowedToModifyReviewGeneralInfo ) ? null
            : "Your role in " + getDisplayText( false ) + " does not allow you to change its general information.";
    }

    /**
     * Why the user may not change the review's participants, null when the user may: the user
     * must see its content, the review must still be at work, and the user must be an
     * administrator, its creator, or a participant whose role may modify participants.
     */
    public String whyIsNotAllowedToModifyParticipants( User user )
    {
        return whyIsNotAllowedToChange( user, Role::isAllowedToModifyParticipants, "participants" );
    }

    /** Why the user may not add or remove the review's checklists, null when the user may (as whyIsNotAllowedToModifyParticipants, for the role's checklist right). */
    public String whyIsNotAllowedToModifyChecklist( User user )
    {
        return whyIsNotAllowedToChange( user, Role::isAllowedToModifyChecklist, "checklists" );
    }

    /**
     * Why the user may not give the review review pool assignments, null when the user may:
     * review pools are groups, which the edition in force must offer, and the user must be allowed
     * to change the review's participants.
     */
    public String whyIsNotAllowedToCreateReviewPoolAssignment( User user )
    {
        if ( !Product.getFeatures().supportsGroups() )
            return "Review pools are groups, which the " + Product.getFeatures().getName() + " edition does not offer.";
        return whyIsNotAllowedToModifyParticipants( user );
    }

    /** See whyIsNotAllowedToModifyParticipants; what names the part of the review that the role's right covers. */
    private String whyIsNotAllowedToChange( User user, java.util.function.Predicate<Role> right, String what )
    {
        final String access = whyHasNoAccess( user );
        if ( access != null )
            return access;
        if ( phase.isTerminal() )
            return getDisplayText( false ) + " is " + phase.getName().toLowerCase( java.util.Locale.ROOT ) + "; its " + what + " can't be changed.";
        return user.isAdministrator() || isCreator( user ) || hasRoleThat( user, right ) ? null
            : "Your role in " + getDisplayText( false ) + " does not allow you to change its " + what + ".";
    }

    /** Why the user may not see the review's content (see whyIsNotAllowedToAccessContent; its creator may), null when the user may. */
    private String whyHasNoAccess( User user )
    {
        if ( user == null )
            return "You must be logged in to work on " + getDisplayText( false ) + ".";
        return isCreator( user ) ? null : whyIsNotAllowedToAccessContent( user );
    }

    private boolean isCreator( User user )
    {
        return user.getId() != null && user.getId() == creatorId;
    }

    /** Whether the user takes part in the review in a role that has the right. */
    private boolean hasRoleThat( User user, java.util.function.Predicate<Role> right )
    {
        for ( Assignment assignment : getEngine().assignmentsByReviewAndUser( this, user ) )
            if ( right.test( assignment.getRole() ) )
                return true;
        return false;
    }

    /**
     * Why the user may not archive the review to a zip file, null when the user may: as the
     * setting reviewArchiveAccess says (anyone who sees it, its participants and administrators, or
     * administrators only), and only once it is over unless allowToArchiveReviewInAnyPhase.
     */
    public String whyIsNotAllowedToArchiveReview( User user )
    {
        final String access = whyHasNoAccess( user );
        if ( access != null )
            return access;
        final SystemGlobals globals = getEngine().getSystemGlobals();
        if ( !phase.isTerminal() && !globals.getAllowToArchiveReviewInAnyPhase() )
            return getDisplayText( false ) + " is in the " + phase.getName() + " phase; only completed, cancelled or rejected reviews can be archived.";
        switch ( globals.getReviewArchiveAccessRestricted() )
        {
            case ADMINS:
                return user.isAdministrator() ? null : "Only administrators can archive reviews.";
            case PARTICIPANTS:
                return user.isAdministrator() || getAssignmentForUser( user ) != null ? null
                    : "Only the participants of " + getDisplayText( false ) + " and administrators can archive it.";
            default:
                return null;
        }
    }

    /** When the review was completed (its last phase change, which took it to Completed), null while it is not completed. */
    public Date getCompletionDate()
    {
        return phase == Phase.COMPLETED && lastPhaseChangeSecs != null ? new Date( lastPhaseChangeSecs * 1000L ) : null;
    }

    /** The signature of the review (see Engine.reviewSignatureStatus). */
    public com.welvitro.ccollab.datamodel.client.SignatureStatus getSignatureStatus()
    {
        return getEngine().reviewSignatureStatus( this );
    }

    /** The user's signature in the review (of the user's first signing role), null when the user signs nothing there. */
    public com.welvitro.ccollab.datamodel.client.SignatureStatus getSignatureStatus( User user )
    {
        return getEngine().participantSignatureStatus( this, user );
    }

    /**
     * Why the user may not change the review's checklists were it not completed (as
     * whyIsNotAllowedToModifyChecklist, which a completed review refuses): a cancelled or
     * rejected review still refuses.
     */
    public String whyIsNotAllowedToModifyChecklistIgnoreCompleted( User user )
    {
        if ( phase != Phase.COMPLETED )
            return whyIsNotAllowedToModifyChecklist( user );
        final String access = whyHasNoAccess( user );
        if ( access != null )
            return access;
        return user.isAdministrator() || isCreator( user ) || hasRoleThat( user, Role::isAllowedToModifyChecklist ) ? null
            : "Your role in " + getDisplayText( false ) + " does not allow you to change its checklists.";
    }
}
