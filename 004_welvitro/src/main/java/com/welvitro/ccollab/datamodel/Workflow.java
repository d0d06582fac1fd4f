package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.ILocator;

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
