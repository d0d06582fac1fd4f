package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * The steps of the review process that change several objects of the data model at once.
 */
public final class Workflow
{
    private Workflow()
    {
    }

    /**
     * Adds the user's comment of the type to the conversation, or, when none is given, to the
     * review's conversation about the version (null: the review overall) at the location; the
     * comment is saved at once.
     */
    public static Comment addComment( Review review, User user, Version version, ILocator locator, String text, Conversation conversation,
                                      CommentType type )
    {
        final Engine engine = review.getEngine();
        final Conversation target = conversation != null ? conversation : engine.conversationFindOrCreate( review, version, locator );
        final Comment comment = new Comment( engine, target, user, type, text );
        comment.save( true );
        if ( type != CommentType.MARK_READ )
            wakeParticipants( review, user, ActivityType.Any );
        return comment;
    }

    /**
     * Records that the user is at work on the review now through the source (e.g. "Web UI"): the
     * time since the user's last activity counts as time spent on the review when it is short
     * enough (see Engine.ACTIVITY_IDLE_MILLIS) and was on the same review, else a new span of
     * activity begins. The time of the review's authors is kept apart from the reviewing time
     * (see Activity). Nothing is recorded without a user or a review.
     */
    public static void registerUserActivity( User user, Review review, String source )
    {
        if ( user == null || user.getId() == null || review == null )
            return;
        user.getEngine().activityRegister( user, review, source );
    }

    /** Adds the user's annotation of the version (a FILE_ANNOTATION comment at the version's annotation location). */
    public static Comment annotateVersion( Review review, User user, Version version, String text )
    {
        return addComment( review, user, version, com.welvitro.ccollab.datamodel.client.AnnotationLocator.INSTANCE, text, null,
                           CommentType.FILE_ANNOTATION );
    }

    /**
     * Records that the user has read the conversation, or, when none is given, the review's
     * conversation about the version (null: the review overall) at the location: a MARK_READ
     * comment, which is not shown.
     */
    public static Comment markConversationRead( Review review, User user, Version version, ILocator locator, Conversation conversation )
    {
        return addComment( review, user, version, locator, "", conversation, CommentType.MARK_READ );
    }

    /** Moves the review to the phase on the actor's behalf (the review records when). */
    public static void changeReviewPhase( User actor, Review review, com.welvitro.ccollab.datamodel.client.Phase phase )
    {
        review.changePhase( phase );
        createCommitTodos( review );
    }

    /** Ends the planning (or annotating) of the review: it goes on to Inspection; a review past that stays as it is. */
    public static void finishPlanningPhase( User actor, Review review )
    {
        if ( review.getPhase().isPreInspection() )
            changeReviewPhase( actor, review, com.welvitro.ccollab.datamodel.client.Phase.INSPECTING );
    }

    /**
     * Moves the defect to the state on the actor's behalf and records the change as a review
     * event (the fixes feed lists those to FIXED); a defect already in the state stays as it is.
     */
    public static void changeDefectState( User actor, Defect defect, com.welvitro.ccollab.datamodel.client.DefectState state )
    {
        if ( defect.getState() == state )
            return;
        if ( defect.getId() == null )
            defect.save( true );
        defect.setState( state );
        new ReviewEvent( defect.getEngine(), defect, state, actor ).save();
    }

    /**
     * Sends the notification of the type about the review on the actor's behalf, to the user, or
     * to the members of the group's review pool when no user is given; the texts are those of the
     * type's template ({reviewId}, {reviewTitle}, {phase}, {user}: the actor's name); nothing is
     * sent when the template is suppressed.
     */
    static void notifyAbout( NotificationTemplate.TemplateType type, User actor, User user, GroupDescription group, Review review )
    {
        final Engine engine = review.getEngine();
        final NotificationTemplate template = engine.notificationTemplateByTemplateType( type );
        if ( template.isSuppressed() )
            return;
        final String[][] values = { { "{reviewId}", String.valueOf( review.getId() ) }, { "{reviewTitle}", review.getTitle() },
                                    { "{phase}", review.getPhase().getName() },
                                    { "{user}", actor == null ? "" : actor.getDisplayName() } };
        String title = template.getTitleTemplate();
        String message = template.getMessageTemplate();
        for ( String[] value : values )
        {
            title = title.replace( value[0], value[1] );
            message = message.replace( value[0], value[1] );
        }
        final String url = engine.getSystemGlobals().getUrlExternal( true ) + "/ui#review:id=" + review.getId();
        engine.notificationSend( new Notification( engine, actor, user, group, review, title, message,
                                                   org.apache.commons.lang.StringEscapeUtils.escapeHtml( message ), url, null, false ) );
    }

    /**
     * The participant finishes with the review until the activity (see Assignment.wake): a
     * participant who leaves defects open sends the review to rework, else approves it. When every
     * role that must finish has done so (Role.getMinimumNumberRequiredToFinish of its
     * participants, 0: all), the review moves on: from inspection to rework while defects are
     * open, else to completed; from rework back to inspection once its authors have finished, which
     * is the authors' activity.
     *
     * @throws IllegalStateException when the review is not under inspection or rework, or the
     *             participant's role may not finish reviews
     */
    public static void finishReview( Assignment assignment, ActivityType until )
    {
        if ( assignment == null )
            throw new IllegalStateException( "Only participants can finish a review." );
        final Review review = assignment.getReview();
        final Phase phase = review.getPhase();
        if ( phase != Phase.INSPECTING && phase != Phase.REWORK )
            throw new IllegalStateException( review.getDisplayText( false ) + " is in the " + phase.getName() + " phase; it can't be finished now." );
        final Role role = assignment.getRole();
        if ( !role.isAllowedToFinishReviews() )
            throw new IllegalStateException( "The role " + role.getDisplayName() + " may not finish reviews." );
        final boolean defectsOpen = hasOpenDefects( review );
        assignment.changeState( phase == Phase.INSPECTING && defectsOpen ? AssignmentState.REWORKED : AssignmentState.FINISHED, until );
        if ( phase == Phase.INSPECTING && requiredRolesFinished( review ) )
        {
            changeReviewPhase( assignment.getUser(), review, defectsOpen ? Phase.REWORK : Phase.COMPLETED );
            for ( Assignment participant : review.getAllAssignments() )
                if ( !defectsOpen )
                    participant.changeState( AssignmentState.COMPLETED, null );
                else if ( participant.getRole().isAuthor() )
                    participant.changeState( AssignmentState.ACTIVE, null );
        }
        else if ( phase == Phase.REWORK && role.isAuthor() )
        {
            for ( Assignment participant : review.getAllAssignments() )
                if ( participant.getRole().isAuthor() && !participant.getState().isFinished() )
                    return;
            changeReviewPhase( assignment.getUser(), review, Phase.INSPECTING );
            for ( Assignment participant : review.getAllAssignments() )
                if ( participant.getRole().isAuthor() )
                    participant.changeState( AssignmentState.ACTIVE, null );
                else
                    participant.wake( ActivityType.Author );
        }
    }

    private static boolean hasOpenDefects( Review review )
    {
        for ( Defect defect : review.getDefects() )
            if ( defect.getState() == DefectState.OPEN )
                return true;
        return false;
    }

    /** Whether the review has participants in roles that must finish, and enough of each have finished. */
    private static boolean requiredRolesFinished( Review review )
    {
        final java.util.Map<Role, int[]> finishedOfRole = new java.util.HashMap<Role, int[]>();
        for ( Assignment participant : review.getAllAssignments() )
            if ( participant.getRole().isRequiredToFinishReviews() )
            {
                final int[] counts = finishedOfRole.computeIfAbsent( participant.getRole(), role -> new int[2] );
                counts[0]++;
                if ( participant.getState().isFinished() || participant.getState().isReworked() )
                    counts[1]++;
            }
        for ( java.util.Map.Entry<Role, int[]> entry : finishedOfRole.entrySet() )
        {
            final int minimum = entry.getKey().getMinimumNumberRequiredToFinish();
            if ( entry.getValue()[1] < ( minimum == 0 ? entry.getValue()[0] : Math.min( minimum, entry.getValue()[0] ) ) )
                return false;
        }
        return !finishedOfRole.isEmpty();
    }

    /**
     * The participant goes on waiting for the activity without finishing (which undoes
     * finishReview until the review moves on).
     *
     * @throws IllegalStateException for a participant of none, or of a review that is over
     */
    public static void waitForResponse( Assignment assignment, ActivityType until )
    {
        if ( assignment == null )
            throw new IllegalStateException( "Only participants can wait in a review." );
        final Review review = assignment.getReview();
        if ( review.getPhase().isTerminal() )
            throw new IllegalStateException( review.getDisplayText( false ) + " is " + review.getPhase().getName().toLowerCase( java.util.Locale.ROOT )
                                             + "; nobody waits in it." );
        for ( AssignmentState state : AssignmentState.values() )
            if ( state.getActivityType() == until )
            {
                assignment.changeState( state, null );
                return;
            }
    }

    /**
     * The user takes the review pool assignment, which nobody has taken yet, and is active in the
     * review in its role.
     *
     * @throws IllegalStateException when somebody has taken it
     */
    public static void takeReviewPoolAssignment( User user, Assignment assignment )
    {
        if ( assignment.getUser() != null )
            throw new IllegalStateException( "This Review Pool selection has already been taken." );
        assignment.take( user );
    }

    /**
     * Participants other than the actor who wait for the activity (see Assignment.wake) are needed
     * again; what an author does is also the authors' activity.
     */
    static void wakeParticipants( Review review, User actor, ActivityType activity )
    {
        final Assignment actors = actor == null ? null : review.getAssignmentForUser( actor );
        final boolean byAuthor = actors != null && actors.getRole().isAuthor();
        for ( Assignment participant : review.getUserAssignments() )
            if ( !participant.getUser().equals( actor ) && !participant.wake( activity ) && byAuthor )
                participant.wake( ActivityType.Author );
    }

    /**
     * The user checks (or unchecks) the item of the review's checklist: its state, who and when
     * are saved at once and recorded in the checklist's history, and it counts as the user's
     * activity on the review.
     */
    public static void changeChecklistItemStatus( Review review, User user, ReviewChecklistItem item, boolean checked )
    {
        item.setStatus( checked, user );
        review.getEngine().reviewChecklistEventCreate( item, checked, user );
        registerUserActivity( user, review, "Checklist" );
    }

    /**
     * When a review of changes not committed yet (materials uploaded from a local disk) is
     * completed and the settings ask for it, each author gets an open todo to commit them (one
     * that has it already keeps that one).
     */
    static void createCommitTodos( Review review )
    {
        final Engine engine = review.getEngine();
        if ( review.getPhase() != com.welvitro.ccollab.datamodel.client.Phase.COMPLETED || !engine.getSystemGlobals().getCreateReviewCommitActionItem() )
            return;
        boolean uncommitted = false;
        for ( Changelist changelist : review.getChangelists() )
            uncommitted |= changelist.isLocal();
        if ( !uncommitted )
            return;
        for ( User author : review.getAuthors() )
            if ( engine.todoFind( author, review, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 1 ).isEmpty() )
                engine.todoCreate( author, review, Todo.Action.COMMIT_REVIEWED_MATERIALS );
    }
}
