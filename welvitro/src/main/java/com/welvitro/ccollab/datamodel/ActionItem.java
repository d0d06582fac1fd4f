package com.welvitro.ccollab.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * An item of a user's action item list: a review that is at work, what it waits for and whether
 * that is the user (see ActionItemType), worked out from the review's phase and the user's part in
 * it; and the user's open todos (e.g. to commit the changes of a completed review).
 */
public class ActionItem
{
    private final User user;
    private final Review review;
    private final ActionItemType itemType;
    private final Role role;

    ActionItem( User user, Review review, ActionItemType itemType, Role role )
    {
        this.user = user;
        this.review = review;
        this.itemType = itemType;
        this.role = role;
    }

    /**
     * The user's items: one for each open todo, one for each review at work that the user takes
     * part in or planned (creator), the latest review first, then one for each review pool
     * assignment nobody took that a review pool of the user offers. A review in planning is its
     * creator's to start; while it is annotated, its authors annotate and the others wait; in
     * inspection, the reviewers and moderators review until they finish and then wait (for the
     * author when they wait for an activity, else for the other reviewers), an author responds
     * when others commented after the author last did and else waits for the reviewers, an
     * observer waits for comments; in rework the authors fix until they finish and the others wait.
     */
    static List<ActionItem> forUser( User user )
    {
        final Engine engine = user.getEngine();
        // Keyed by review, holding at most one assignment each. putIfAbsent keeps the first
        // assignment found when the user has several in one review. A null value marks a review
        // reached only through the planning lookup.
        final Map<Review, Assignment> parts = new LinkedHashMap<Review, Assignment>();
        for ( Assignment assignment : engine.assignmentsFind( 0, null, user ) )
            parts.putIfAbsent( assignment.getReview(), assignment );
        // putIfAbsent never overwrites, so a planning review in which the user also holds an
        // assignment keeps that assignment and its role.
        for ( Review created : engine.reviewsFind( 0, user, null, null, null, Phase.PLANNING ) )
            parts.putIfAbsent( created, null );
        final List<ActionItem> items = new ArrayList<ActionItem>();
        for ( Todo todo : engine.todoFind( user, null, Todo.Status.OPEN, null, 0 ) )
            if ( todo.getReview() != null && todo.getAction() == Todo.Action.COMMIT_REVIEWED_MATERIALS )
                items.add( new ActionItem( user, todo.getReview(), ActionItemType.REVIEW_NEEDS_COMMIT, roleOf( parts.get( todo.getReview() ) ) ) );
        final List<Review> reviews = new ArrayList<Review>( parts.keySet() );
        // Reverse of Review's natural ordering, which sets the order the list shows its reviews
        // in.
        reviews.sort( java.util.Collections.reverseOrder() );
        for ( Review review : reviews )
        {
            // A null type means the review needs no item for this user, e.g. a phase the switch in
            // typeFor does not list, so it is skipped.
            final ActionItemType type = typeFor( user, review, parts.get( review ) );
            if ( type != null )
                items.add( new ActionItem( user, review, type, roleOf( parts.get( review ) ) ) );
        }
        for ( Assignment pool : engine.poolAssignmentsOpenTo( user ) )
        {
            final Review review = pool.getReview();
            // A pool slot whose review is already in parts is skipped, so a review never shows up
            // both as a participation and as a pool offer. Finished reviews and reviews the user
            // may not join are skipped too. The item carries the slot's role.
            if ( !parts.containsKey( review ) && !review.getPhase().isTerminal() && review.isAllowedToParticipate( user ) )
                items.add( new ActionItem( user, review, ActionItemType.REVIEW_POOL_RESPOND, pool.getRole() ) );
        }
        return items;
    }

    private static Role roleOf( Assignment assignment )
    {
        return assignment == null ? null : assignment.getRole();
    }

    /** The kind of item the review is for the user with the assignment (null: the creator without one), null when it is none. */
    private static ActionItemType typeFor( User user, Review review, Assignment assignment )
    {
        // Planning is checked before the null-assignment test, so a creator without an assignment
        // still gets an item. Anyone else gets none for a review in planning.
        if ( review.getPhase() == Phase.PLANNING )
            return user.equals( review.getCreator() ) ? ActionItemType.REVIEW_IN_PLANNING : null;
        // Past planning, only an assignment gives a part. A review reached solely as its creator
        // yields nothing.
        if ( assignment == null )
            return null;
        final Role role = assignment.getRole();
        final AssignmentState state = assignment.getState();
        switch ( review.getPhase() )
        {
            case ANNOTATING:
                return role.isAuthor() ? ActionItemType.REVIEW_ANNOTATING_RESPOND : ActionItemType.REVIEW_ANNOTATING_REQUEST;
            case INSPECTING:
                if ( role.isObserver() )
                    return ActionItemType.REVIEW_WAITING_FOR_COMMENT;
                // Authors respond only when someone else wrote the last user comment. With no
                // comments at all they wait for the reviewers.
                if ( role.isAuthor() )
                    return othersCommentedLast( user, review ) ? ActionItemType.REVIEW_IN_PROGRESS_RESPOND : ActionItemType.REVIEW_WAITING_FOR_REVIEWERS;
                // Every remaining role, neither observer nor author, reaches here. ACTIVE means
                // still reviewing.
                if ( state == AssignmentState.ACTIVE )
                    return ActionItemType.REVIEW_IN_PROGRESS_ATTACK;
                // A finished participant whose state names an activity waits for comments; one
                // whose state names none waits for the other reviewers.
                return state.getActivityType() != null ? ActionItemType.REVIEW_WAITING_FOR_COMMENT : ActionItemType.REVIEW_WAITING_FOR_REVIEWERS;
            case REWORK:
                if ( !role.isAuthor() )
                    return ActionItemType.REVIEW_WAITING_FOR_REWORK;
                // Authors who are still ACTIVE fix defects; those who finished wait for the
                // reviewers.
                return state == AssignmentState.ACTIVE ? ActionItemType.REVIEW_IN_REWORK : ActionItemType.REVIEW_WAITING_FOR_REVIEWERS;
            default:
                return null;
        }
    }

    /** Whether the review's last user comment is someone else's. */
    private static boolean othersCommentedLast( User user, Review review )
    {
        final List<Comment> comments = user.getEngine().commentsFind( 0, review, null, null, CommentType.USER_COMMENT );
        // The list's last element is taken as the latest user comment. An empty list means nobody
        // commented, which gives false.
        return !comments.isEmpty() && !user.equals( comments.get( comments.size() - 1 ).getCreator() );
    }

    public User getUser()
    {
        return user;
    }

    public Review getReview()
    {
        return review;
    }

    public ActionItemType getItemType()
    {
        return itemType;
    }

    /** The user's role in the review, null when the user takes no part (e.g. the creator of a review in planning). */
    public Role getRole()
    {
        return role;
    }

    /** Where the review stands, as the list heads the item. */
    public String getTitle()
    {
        // Several types share a heading. Every type not listed, such as the pool and waiting
        // items, reads "In Progress".
        switch ( itemType )
        {
            case REVIEW_IN_PLANNING:
                return "In Planning";
            case REVIEW_ANNOTATING_RESPOND:
            case REVIEW_ANNOTATING_REQUEST:
                return "Annotating";
            case REVIEW_IN_REWORK:
            case REVIEW_WAITING_FOR_REWORK:
                return "In Rework";
            case REVIEW_NEEDS_COMMIT:
                return "Completed";
            default:
                return "In Progress";
        }
    }

    /** What happens next: what the user is to do, or whom the review waits for. */
    public String getNextActionText()
    {
        // The default covers REVIEW_WAITING_FOR_COMMENT and any type the switch does not list.
        switch ( itemType )
        {
            case REVIEW_IN_PLANNING:
                return "Finish planning and start the review";
            case REVIEW_ANNOTATING_RESPOND:
                return "Annotate the materials";
            case REVIEW_ANNOTATING_REQUEST:
                return "Waiting for the authors to annotate";
            case REVIEW_IN_PROGRESS_ATTACK:
                return "Review the materials";
            case REVIEW_POOL_RESPOND:
                return "Take part from the review pool";
            case REVIEW_IN_PROGRESS_RESPOND:
                return "Respond to the comments";
            case REVIEW_WAITING_FOR_REVIEWERS:
                return "Waiting for the reviewers";
            case REVIEW_IN_REWORK:
                return "Fix the defects";
            case REVIEW_WAITING_FOR_REWORK:
                return "Waiting for the authors to fix the defects";
            case REVIEW_NEEDS_COMMIT:
                return "Commit the reviewed changes";
            default:
                return "Waiting for comments";
        }
    }

    /** The review's page, relative to the application. */
    public String getRelativeUrl()
    {
        return WebUi.getReviewSummaryLink( review.getId() ).toString();
    }

    @Override
    public String toString()
    {
        return itemType + " of " + review + " for " + user;
    }
}
