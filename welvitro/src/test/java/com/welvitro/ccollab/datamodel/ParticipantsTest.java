/*
 * Drives a review's assignments through Review, Assignment and Workflow, each test on a fresh
 * database from ReviewContentTest.manager(). Roles are looked up by system name from the review's
 * role template, users and review pools are assigned, and the test checks the states each workflow
 * call moves an assignment to. The second test follows the review's phase from planning through
 * inspecting, rework and back to completion. Each test puts its engine back at the end so the
 * manager can release it.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/** A review's participants and review pools, and how their finishing moves the review on, on the embedded database. */
class ParticipantsTest
{
    /**
     * Scans the review's possible roles for an exact system name; the AssertionError names a role
     * missing from the template, so a changed template fails here rather than with a null role
     * later.
     */
    private static Role role( Review review, String systemName )
    {
        for ( Role role : review.getPossibleRoles() )
            if ( role.getSystemName().equals( systemName ) )
                return role;
        throw new AssertionError( systemName );
    }

    /** Users and pools are set as listed; a member takes the pool's assignment; participants are invited, and poked. */
    @Test
    void assignmentsPoolsAndPokes() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final User carol = engine.userCreate( "carol" );
        // A GUID as the group name keeps each run's groups distinct; only the flag set on the next
        // lines makes this group a review pool, which is why the plain group below is refused.
        final GroupDescription pool = engine.groupCreateAdmin( com.welvitro.utils.Hashing.getGuid() );
        pool.setTitle( "Pool" );
        pool.setReviewPool( true );
        pool.save( true );
        engine.groupMemberAdd( pool, carol );
        final GroupDescription plain = engine.groupCreateAdmin( com.welvitro.utils.Hashing.getGuid() );
        final Review review = engine.reviewCreate( alice, "Parser" );
        final Role author = role( review, "Author" );
        final Role reviewer = role( review, "Reviewer" );
        assertEquals( 4, review.getPossibleRoles().size(), "the standard role template" );
        assertTrue( review.isAllowedToParticipate( pool ) );
        assertFalse( review.isAllowedToParticipate( plain ), "not offered as a review pool" );

        // Bob is listed twice with the same role; the size check further down expects two user
        // assignments, so the duplicate entry collapses into one assignment.
        review.setAssignments( alice, Arrays.asList( new Review.AssignmentInfo( alice, author ), new Review.AssignmentInfo( bob, author ),
                                                     new Review.AssignmentInfo( bob, author ) ) );
        // Assigns the pool, not a user, to the reviewer role; the slot stays unassigned until a
        // member takes it.
        review.setPoolAssignments( alice, Collections.singletonList( new Review.PoolAssignmentInfo( pool, reviewer ) ) );
        final Assignment bobs = review.getAssignmentForUser( bob );
        final java.util.List<Review.AssignmentInfo> infos = review.getUserAssignmentInfos();
        // Index 1 is bob's entry here, since alice was listed first; changing only its role and
        // setting the list again must update his existing assignment rather than replace it.
        infos.get( 1 ).role = reviewer;
        review.setAssignments( alice, infos );
        assertEquals( bobs, review.getAssignmentForUser( bob ), "bob keeps his assignment in the new role" );
        assertEquals( reviewer, bobs.getRole() );
        assertEquals( 2, review.getUserAssignments().size() );
        // Three counts the two user assignments plus the pool's still-unassigned slot.
        assertEquals( 3, review.getAllAssignments().size() );
        assertTrue( engine.notificationsFind( review, bob, null ).next().getTitle().contains( "You were added to \"Parser\"" ) );
        // Alice made the change, so only bob and the pool receive an invitation.
        assertFalse( engine.notificationsFind( review, alice, null ).hasNext(), "the actor is not invited" );
        assertTrue( engine.notificationsFind( review, null, pool ).hasNext() );

        final Assignment slot = review.getUnassignedReviewPoolAssignments().get( 0 );
        assertEquals( pool, review.getUnassignedReviewPoolAssignmentInfos().get( 0 ).pool );
        // Carol may take the slot because she is a member of the pool; once taken, the slot
        // carries her as its user and keeps the pool as its pool group.
        Workflow.takeReviewPoolAssignment( carol, slot );
        // The slot already has a user, so a second taker is refused with IllegalStateException.
        assertThrows( IllegalStateException.class, () -> Workflow.takeReviewPoolAssignment( bob, slot ) );
        assertTrue( review.getUnassignedReviewPoolAssignments().isEmpty() );
        assertEquals( pool, review.getAssignmentForUser( carol ).getPoolGroup() );

        Workflow.finishPlanningPhase( alice, review );
        // Waiting for a poke sets WAITING_FOR_POKE; the poke below by another participant sets the
        // assignment back to ACTIVE and sends bob a notification.
        Workflow.waitForResponse( bobs, ActivityType.Poke );
        assertEquals( AssignmentState.WAITING_FOR_POKE, bobs.getState() );
        assertEquals( "You can't poke yourself.", bobs.whyIsNotAllowedToBePokedBy( bob ) );
        // Dave is created just for this check and has no assignment, so he gets the
        // participants-only refusal; alice is a participant, so her answer is null, meaning the
        // poke is allowed.
        assertTrue( bobs.whyIsNotAllowedToBePokedBy( engine.userCreate( "dave" ) ).startsWith( "Only participants" ) );
        assertNull( bobs.whyIsNotAllowedToBePokedBy( alice ) );
        bobs.poke( alice );
        assertEquals( AssignmentState.ACTIVE, bobs.getState() );
        assertTrue( engine.notificationsFind( review, bob, null ).next().getTitle().endsWith( "waiting on you" ) );
        // Waiting for file activity ignores comments and ends only when the review's files change,
        // which adding the changelist below does.
        Workflow.waitForResponse( bobs, ActivityType.File );
        Workflow.addComment( review, alice, null, OverallLocator.INSTANCE, "Ready", null, CommentType.USER_COMMENT );
        assertEquals( AssignmentState.WAITING_FOR_FILE_CHANGES, bobs.getState(), "a comment changes no file" );
        review.addChangelist( engine.changelistCreate( "r1", ReviewContentTest.localScm( engine ), null, new java.util.Date(), "alice", "", null ),
                              alice, true, false, false, false );
        assertEquals( AssignmentState.ACTIVE, bobs.getState() );

        // Setting a list with only alice removes every other assignment, both bob's and the pool
        // slot carol took, leaving one.
        review.setAssignments( alice, Collections.singletonList( new Review.AssignmentInfo( alice, author ) ) );
        assertEquals( Collections.singletonList( alice ), review.getAuthors() );
        assertEquals( 1, review.getAllAssignments().size(), "bob and carol left" );
        manager.putBack( engine, true );
    }

    /** Open defects send the review to rework once the required roles finished; the author's finishing brings it back; then it completes. */
    @Test
    void finishingMovesTheReviewOn() throws Exception
    {
        // A fresh database per test keeps the users and reviews of the other test out of these
        // state checks.
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        review.setAssignments( alice, Arrays.asList( new Review.AssignmentInfo( alice, role( review, "Author" ) ),
                                                     new Review.AssignmentInfo( bob, role( review, "Reviewer" ) ) ) );
        final Assignment authors = review.getAssignmentForUser( alice );
        final Assignment bobs = review.getAssignmentForUser( bob );
        // Finishing is refused while the review is still in planning, so finishPlanningPhase must
        // come first.
        assertThrows( IllegalStateException.class, () -> Workflow.finishReview( bobs, ActivityType.Any ), "still planning" );
        Workflow.finishPlanningPhase( alice, review );
        // The defect sits on the review-wide conversation and stays open until changed, which is
        // what sends the review to rework below.
        final Defect defect = new Defect( engine, engine.conversationFindOrCreate( review, null, OverallLocator.INSTANCE ), bob, "Close it" );
        defect.save( true );

        // With an open defect bob's finish puts him in REWORKED, but the phase waits until every
        // required role, here the author, has finished too.
        Workflow.finishReview( bobs, ActivityType.Any );
        assertEquals( AssignmentState.REWORKED, bobs.getState() );
        assertEquals( Phase.INSPECTING, review.getPhase(), "the author must finish too" );
        // Once the author finishes with a defect still open, the review enters REWORK and the
        // author's assignment stays ACTIVE to do the rework.
        Workflow.finishReview( authors, ActivityType.File );
        assertEquals( Phase.REWORK, review.getPhase() );
        assertEquals( AssignmentState.ACTIVE, authors.getState() );

        // With the defect marked FIXED, the author's finish returns the review to INSPECTING and
        // reactivates bob so he looks at the rework.
        Workflow.changeDefectState( alice, defect, DefectState.FIXED );
        Workflow.finishReview( authors, ActivityType.Any );
        assertEquals( Phase.INSPECTING, review.getPhase() );
        assertEquals( AssignmentState.ACTIVE, bobs.getState(), "the author's activity" );
        // Both finish again with no open defects, so the review and bob's assignment reach
        // COMPLETED.
        Workflow.finishReview( bobs, ActivityType.Any );
        Workflow.finishReview( authors, ActivityType.Any );
        assertEquals( Phase.COMPLETED, review.getPhase() );
        assertEquals( AssignmentState.COMPLETED, bobs.getState() );
        // A completed assignment can't be set to wait, so waitForResponse throws.
        assertThrows( IllegalStateException.class, () -> Workflow.waitForResponse( bobs, ActivityType.Any ) );
        manager.putBack( engine, true );
    }
}
