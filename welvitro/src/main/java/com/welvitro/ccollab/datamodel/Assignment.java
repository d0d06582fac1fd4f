/*
 * Persists and updates one participant slot of a review: a user or pool group, a role id, a state
 * and an awaited activity. Rows come in through the ResultSet constructor in COLUMNS order. write
 * inserts while id is null and stores the generated key, so every save after the first becomes an
 * update. take, wake and poke all go through changeState, which saves at once. The review, user,
 * role and group are loaded through the engine by id whenever asked for.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;


/**
 * A user's part in a review (table assignment): the user takes part in the role of the id. The
 * four roles of a template have consecutive ids, so that the id modulo 4 tells the kind of role
 * (1 moderator, 2 author, 3 reviewer, 0 observer), as the reports read it. A review pool
 * assignment is given to a group instead (poolgroupid): it has no user until a member of the
 * group takes it, and keeps its group after. The state tells where the participant stands (an
 * AssignmentState name); a participant who finished waits for the activity waitfor (an
 * ActivityType name) to be needed again.
 */
public class Assignment extends EngineObjectBase
{
    static final String COLUMNS = "a.assignment_id, a.assignment_reviewid, a.assignment_userid, a.assignment_roleid, a.assignment_poolgroupid, "
                                  + "a.assignment_state, a.assignment_waitfor";

    /** The id modulo 4 of the author roles. */
    static final int AUTHOR_ROLE_POSITION = 2;

    /**
     * Null until the first write stores the generated key.
     */
    private Integer id;
    private final int reviewId;
    /**
     * Null for a pool slot that nobody has taken yet.
     */
    private Integer userId;
    private int roleId;

    Assignment( Engine engine, Review review, User user, int roleId )
    {
        super( engine );
        this.reviewId = review.getId();
        this.userId = user.getId();
        this.roleId = roleId;
        // A user's assignment has no pool group. The state starts ACTIVE from its field
        // initializer, and waitFor starts null.
        this.poolGroupId = null;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Assignment( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.reviewId = rs.getInt( 2 );
        // getObject keeps a SQL NULL as null, where getInt would return 0.
        this.userId = (Integer) rs.getObject( 3 );
        this.roleId = rs.getInt( 4 );
        this.poolGroupId = (Integer) rs.getObject( 5 );
        // valueOf throws for any name that is not an AssignmentState constant.
        this.state = AssignmentState.valueOf( rs.getString( 6 ) );
        final String activity = rs.getString( 7 );
        this.waitFor = activity == null ? null : ActivityType.valueOf( activity );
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

    public User getUser()
    {
        return getEngine().loadEngineObjectById( User.class, userId );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // The UPDATE leaves out the pool group and the review, so those never change after insert.
        // Parameter 5 is therefore the id for an update and the pool group for an insert.
        final String sql = id == null
            ? "INSERT INTO assignment (assignment_userid, assignment_roleid, assignment_state, assignment_waitfor, assignment_poolgroupid, "
              + "assignment_reviewid) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE assignment SET assignment_userid = ?, assignment_roleid = ?, assignment_state = ?, assignment_waitfor = ? "
              + "WHERE assignment_id = ?";
        // Generated keys are requested for both statements but read only after an insert.
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            if ( userId == null )
                statement.setNull( 1, Types.INTEGER );
            else
                statement.setInt( 1, userId );
            statement.setInt( 2, roleId );
            statement.setString( 3, state.name() );
            statement.setString( 4, waitFor == null ? null : waitFor.name() );
            if ( id != null )
                statement.setInt( 5, id );
            else
            {
                if ( poolGroupId == null )
                    statement.setNull( 5, Types.INTEGER );
                else
                    statement.setInt( 5, poolGroupId );
                statement.setInt( 6, reviewId );
            }
            statement.executeUpdate();
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    // The first column of the single key row becomes the id, which turns later
                    // saves into updates.
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
    }

    @Override
    public String toString()
    {
        // The " in review" suffix belongs only to the no-id branch. E.g. "assignment 7" once
        // written, "assignment of user 3 in review 12" before.
        return "assignment " + ( id != null ? id : ( userId != null ? "of user " + userId : "of pool " + poolGroupId ) + " in review " + reviewId );
    }
    /**
     * Set only by constructors and never written by the UPDATE, which is why the group stays after
     * a member takes the slot.
     */
    private final Integer poolGroupId;
    /**
     * New assignments start ACTIVE; the ResultSet constructor overwrites this with the stored
     * state.
     */
    private AssignmentState state = AssignmentState.ACTIVE;
    private ActivityType waitFor;

    /** A review pool assignment of the group in the role, which no user has taken yet. */
    Assignment( Engine engine, Review review, GroupDescription poolGroup, int roleId )
    {
        super( engine );
        this.reviewId = review.getId();
        this.poolGroupId = poolGroup.getId();
        // userId stays null here until take assigns it.
        this.roleId = roleId;
    }

    /** The role the participant takes part in. */
    public Role getRole()
    {
        return getEngine().loadRoleById( roleId );
    }

    /** The group of a review pool assignment (also after a member took it), null for an assignment given to a user. */
    public GroupDescription getPoolGroup()
    {
        return getEngine().loadEngineObjectById( GroupDescription.class, poolGroupId );
    }

    /** Where the participant stands in the review. */
    public AssignmentState getState()
    {
        return state;
    }

    /** Moves the participant to the role (kept as it stands), saved at once. */
    void changeRole( Role role )
    {
        roleId = role.getId();
        save( true );
    }

    /** Gives the review pool assignment to the user, who is active in it then; saved at once. */
    void take( User user )
    {
        userId = user.getId();
        // Also clears any awaited activity.
        changeState( AssignmentState.ACTIVE, null );
    }

    /** Puts the participant in the state, waiting for the activity when finished; saved at once. */
    void changeState( AssignmentState newState, ActivityType activity )
    {
        state = newState;
        waitFor = activity;
        save( true );
    }

    /**
     * The participant is needed again after the activity when waiting for it (or for any activity)
     * or when finished until it (or until any activity): active then; true if so.
     */
    boolean wake( ActivityType activity )
    {
        // A waiting state names its own activity; otherwise waitFor, set on finishing, is used.
        // E.g. a participant awaiting Poke wakes on wake(Poke), and one awaiting Any wakes on any
        // activity. Nobody wakes in a review whose phase is terminal.
        final ActivityType awaited = state.isWaiting() ? state.getActivityType() : waitFor;
        if ( awaited == null || ( awaited != ActivityType.Any && awaited != activity ) || getReview().getPhase().isTerminal() )
            return false;
        changeState( AssignmentState.ACTIVE, null );
        return true;
    }

    /**
     * Why the actor may not remind this participant to take part (see poke), null when the actor
     * may: the review must still go on, and the actor must be another of its participants or an
     * administrator.
     */
    public String whyIsNotAllowedToBePokedBy( User actor )
    {
        final Review review = getReview();
        // The checks run in this order, so a finished review is reported before a self-poke is.
        if ( review.getPhase().isTerminal() )
            return review.getDisplayText( false ) + " is " + review.getPhase().getName().toLowerCase( java.util.Locale.ROOT )
                   + "; its participants can't be poked.";
        // An untaken pool slot has no user, so it skips this check.
        if ( userId != null && userId.equals( actor.getId() ) )
            return "You can't poke yourself.";
        if ( !actor.isAdministrator() && review.getAssignmentForUser( actor ) == null )
            return "Only participants of " + review.getDisplayText( false ) + " can poke its participants.";
        return null;
    }

    /**
     * Reminds the participant that the review waits on them, on the actor's behalf: the "review
     * waiting" notification goes to the user, or to the group's members while nobody has taken
     * the review pool assignment; a participant waiting for a poke (or any activity) is needed
     * again.
     */
    public void poke( User actor )
    {
        final User user = getUser();
        // The notification is sent before wake, so it goes out even when the participant awaits no
        // poke.
        Workflow.notifyAbout( NotificationTemplate.TemplateType.REVIEW_WAITING, actor, user, user == null ? getPoolGroup() : null, getReview() );
        wake( ActivityType.Poke );
    }

    /** The participant's signature of the review (column assignment_signaturestatus), unsigned for an assignment not written yet. */
    public com.welvitro.ccollab.datamodel.client.SignatureStatus getSignatureStatus()
    {
        // An unsaved assignment has no row to look up.
        if ( id == null )
            return com.welvitro.ccollab.datamodel.client.SignatureStatus.UNSIGNED;
        final String code = getEngine().assignmentSignatureStatusCode( id );
        // A missing code reads as unsigned; otherwise only the code's first character decides the
        // status.
        return code == null ? com.welvitro.ccollab.datamodel.client.SignatureStatus.UNSIGNED
            : com.welvitro.ccollab.datamodel.client.SignatureStatus.fromCharCode( code.charAt( 0 ) );
    }
}
