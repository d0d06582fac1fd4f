/*
 * Checks review permissions, custom fields, template changes, copying, deletion and HTML display
 * against the embedded database. The permission test changes SystemGlobals settings step by step
 * and keeps asking about the same users, so each assertion depends on the settings made before it,
 * and the steps cannot be reordered freely. The field test saves through Review and Workflow,
 * purges the engine caches and reloads the review by id, so what it checks is what reached the
 * database. role() finds one of a review's possible roles by its system name.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/** Who may change, annotate, cancel and add materials to a review; its fields, copies and deletion, on the embedded database. */
class ReviewEditingTest
{
    /**
     * A linear search by system name, not display name; an absent name fails as an AssertionError
     * carrying that name.
     */
    private static Role role( Review review, String systemName )
    {
        for ( Role role : review.getPossibleRoles() )
            if ( role.getSystemName().equals( systemName ) )
                return role;
        throw new AssertionError( systemName );
    }

    /** The creator, roles with and without rights, outsiders and administrators, as the settings and the phase allow. */
    @Test
    void permissionsFollowRolesSettingsAndPhase() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final SystemGlobals globals = engine.getSystemGlobals();
        // Access limited to participants makes dan, who is never assigned, an outsider for the
        // content checks.
        globals.setReviewAccessRestricted( ReviewAccess.PARTICIPANTS );
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final User olga = engine.userCreate( "olga" );
        final User dan = engine.userCreate( "dan" );
        final User admin = engine.userCreate( "lead" );
        // Saved right away, so the flag is stored before any permission check.
        admin.setIsAdministrator( true );
        admin.save();
        final Review review = engine.reviewCreate( alice, "Parser" );
        assertNull( review.whyIsNotAllowedToModify( alice ), "the creator, before taking part" );
        review.setAssignments( alice, Arrays.asList( new Review.AssignmentInfo( bob, role( review, "Author" ) ),
                                                     new Review.AssignmentInfo( olga, role( review, "Observer" ) ) ) );

        assertNull( review.whyIsNotAllowedToModify( bob ) );
        assertTrue( review.whyIsNotAllowedToModify( olga ).contains( "Your role" ) );
        // For an outsider, the reason for not seeing the content and the reason for not changing
        // participants are the same text.
        assertEquals( review.whyIsNotAllowedToAccessContent( dan ), review.whyIsNotAllowedToModifyParticipants( dan ) );
        assertNotNull( review.whyIsNotAllowedToModifyChecklist( olga ) );
        assertNull( review.whyIsNotAllowedToModifyChecklist( admin ) );
        assertNotNull( review.whyIsNotAllowedToCreateReviewPoolAssignment( admin ), "no groups in the Free edition" );
        assertNull( review.whyIsNotAllowedToAnnotateReview( bob ) );
        assertNotNull( review.whyIsNotAllowedToAnnotateReview( olga ) );

        // These cancel checks depend on AllowDeleteReviews: while it is off, only the
        // administrator may cancel; once it is on, the author may too, yet the observer still may
        // not.
        assertFalse( review.isAllowedToCancelReview( bob ), "only administrators by default" );
        assertTrue( review.isAllowedToCancelReview( admin ) );
        globals.setAllowDeleteReviews( true );
        assertTrue( review.isAllowedToCancelReview( bob ) );
        assertFalse( review.isAllowedToCancelReview( olga ) );

        assertNull( review.getNoChangelistAttachMessage( olga, null ) );
        // With uploads restricted, the observer gets a message while the author may still attach.
        globals.setReviewUploadRestricted( true );
        assertNotNull( review.getNoChangelistAttachMessage( olga, null ) );
        assertNull( review.getNoChangelistAttachMessage( bob, null ) );

        // Archiving waits for the completed phase; afterwards the ADMINS setting takes it from the
        // observer again.
        assertNotNull( review.whyIsNotAllowedToArchiveReview( olga ), "not over yet" );
        Workflow.changeReviewPhase( alice, review, Phase.COMPLETED );
        assertNull( review.whyIsNotAllowedToArchiveReview( olga ) );
        globals.setReviewArchiveAccessRestricted( SystemGlobals.ReviewArchiveAccess.ADMINS );
        assertNotNull( review.whyIsNotAllowedToArchiveReview( olga ) );
        // After completion, the author is refused with a reason naming the completed state, while
        // the administrator may still make changes. The setting below gives the author that right
        // back, but participants, cancelling, attachments and annotations stay closed even to the
        // administrator.
        assertTrue( review.whyIsNotAllowedToModify( bob ).contains( "completed" ) );
        assertNull( review.whyIsNotAllowedToModify( admin ) );
        globals.setAllowEditReviewDetailsAfterComplete( true );
        assertNull( review.whyIsNotAllowedToModify( bob ) );
        assertNotNull( review.whyIsNotAllowedToModifyParticipants( admin ) );
        assertNotNull( review.whyIsNotAllowedToCancelReview( admin ) );
        assertNotNull( review.getNoChangelistAttachMessage( bob, null ) );
        assertNotNull( review.whyIsNotAllowedToAnnotateReview( bob ) );
        manager.putBack( engine, true );
    }

    /** A review's fields are kept; a new template moves the participants to its roles; a copy gets what is asked for; deletion leaves the copy. */
    @Test
    void fieldsTemplateCopyAndDeletion() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final User olga = engine.userCreate( "olga" );
        // Four roles in one new role set, all built from the same arguments; only their titles
        // differ.
        for ( String title : new String[] { "Lead", "Writer", "Checker", "Watcher" } )
            engine.roleCreate( "Strict", title, "", 0, 9, true, true, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, false, true, true, true, 0,
                               false );
        final ReviewTemplate audit = engine.reviewTemplateCreate( "Audit", "" );
        // The template takes its roles from the role set of the first role found, so the set must
        // hold at least one.
        audit.setRolesByExampleId( engine.rolesFind( "Strict", false ).get( 0 ).getId() );
        final MetaDataDescription ticket = new MetaDataDescription( engine, "AdminReviewFields", "Ticket", MetaDataDescription.Type.STRING, false );
        ticket.save( true );
        new MetaDataDescription( engine, "AdminReviewFields", "Build", MetaDataDescription.Type.STRING, false ).save( true );
        final MetaDataDescription hours = new MetaDataDescription( engine, "AdminReviewParticipantFields", "Hours", MetaDataDescription.Type.STRING, true );
        // The modify-role property is set before hours.save, so the saved description already
        // carries it, which the failing olga call below relies on.
        new ReviewCustomFieldProperties( hours ).setModifyRoleProperty( com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole.ASSIGNED.getValue() );
        hours.save( true );
        // Only Ticket joins the template, so Build stays an internal field, as the key check after
        // the reload shows.
        audit.setReviewFieldDescriptions( Collections.singletonList( ticket ) );
        audit.setParticipantFieldDescriptions( Collections.singletonList( hours ) );
        audit.save( true );
        // A random GUID keeps the group apart from any other group the embedded database holds.
        final GroupDescription team = engine.groupCreateAdmin( com.welvitro.utils.Hashing.getGuid() );

        final Review review = engine.reviewCreate( alice, "Parser" );
        review.setAssignments( alice, Arrays.asList( new Review.AssignmentInfo( bob, role( review, "Author" ) ),
                                                     new Review.AssignmentInfo( olga, role( review, "Reviewer" ) ) ) );
        // Rounded down to whole seconds and moved one day ahead, so equality survives a database
        // that keeps no milliseconds: 1700000000123 ms becomes 1700000000 s, plus 86400 gives
        // 1700086400, which is 1700086400000 ms.
        final Date deadline = new Date( ( System.currentTimeMillis() / 1000L + 86400L ) * 1000L );
        review.setTitle( "Parser rework" );
        review.setDeadline( deadline );
        review.setGroup( team );
        review.setReviewAccess( ReviewAccess.GROUP_OR_PARTICIPANTS );
        // Set after the assignments, so the template change must move bob from Author to the new
        // set's Writer.
        review.setTemplate( audit, alice );
        assertEquals( "Writer", review.getAssignmentForUser( bob ).getRole().getDisplayName(), "the same kind of role of the new template" );
        Workflow.updateReviewCustomFields( alice, review, Collections.singletonMap( "Ticket", "T-1" ) );
        Workflow.updateInternalReviewFields( alice, review, Collections.singletonMap( "Build", "42" ) );
        // Build is not a field of the template, so writing it as a custom field throws instead of
        // storing it.
        assertThrows( IllegalArgumentException.class, () -> Workflow.updateReviewCustomFields( alice, review, Collections.singletonMap( "Build", "1" ) ) );
        Workflow.saveParticipantCustomField( review, bob, bob, "Hours", "3" );
        // olga may not write bob's Hours, while the same call made by bob himself above succeeds.
        assertThrows( IllegalStateException.class, () -> Workflow.saveParticipantCustomField( review, olga, bob, "Hours", "5" ) );
        Workflow.addURLs( alice, review, Arrays.asList( "https://example.org/spec", " " ), "Specification" );
        Workflow.addComment( review, olga, null, OverallLocator.INSTANCE, "Looks fine", null, com.welvitro.ccollab.datamodel.client.CommentType.USER_COMMENT );
        review.addChecklist( engine.checklistCreate( "Security", "", Collections.singletonList( "Input checked" ) ), alice );

        // Purging the caches makes the load below come from the database, not from objects already
        // held.
        engine.purgeCaches( false );
        final Review found = engine.loadEngineObjectById( Review.class, review.getId() );
        assertEquals( "Parser rework", found.getTitle() );
        assertEquals( deadline, found.getDeadline() );
        assertEquals( team, found.getGroup() );
        assertEquals( ReviewAccess.GROUP_OR_PARTICIPANTS, found.getReviewAccess() );
        assertEquals( "42", found.getInternalReviewFields().getObjectAsString( "Build" ) );
        assertEquals( Collections.singletonList( "Build" ), found.getInternalReviewFields().getKeys(), "Ticket is the template's" );
        assertEquals( "https://example.org/spec", found.getAllVersions().get( 0 ).getFilePath() );
        // The review's last activity is not before its comment's creation, so adding the comment
        // moved it forward.
        assertFalse( found.getLastActivity().before( found.getComments().get( 0 ).getCreationDate() ) );

        // The flags decide what the copy receives. The checks below show the title, template,
        // group, roles, review fields and changelists carried over, with olga as creator and with
        // no participant fields or deadline.
        final Review copy = engine.loadEngineObjectById( Review.class, engine.copyReview( found.getId(), olga.getId(), " ", true, true, false, true, false,
                                                                                          false ) );
        assertEquals( "Parser rework", copy.getTitle() );
        assertEquals( olga, copy.getCreator() );
        assertEquals( audit, copy.getTemplate() );
        assertEquals( team, copy.getGroup() );
        assertEquals( "Writer", copy.getAssignmentForUser( bob ).getRole().getDisplayName() );
        assertEquals( "T-1", copy.getUserDefinedFields().getObjectAsString( "Ticket" ) );
        assertNull( copy.getParticipantFields().getObjectAsString( bob, "Hours" ), "participant fields were not asked for" );
        assertEquals( found.getChangelists(), copy.getChangelists() );
        assertNull( copy.getDeadline() );

        // Deleting the original also removes its checklist items, but the copy keeps its
        // changelist and both assignments and has no comments.
        found.delete();
        engine.purgeCaches( false );
        assertNull( engine.loadEngineObjectById( Review.class, review.getId() ) );
        assertTrue( engine.getReviewChecklistItems( review.getId(), null ).isEmpty() );
        final Review copyFound = engine.loadEngineObjectById( Review.class, copy.getId() );
        assertEquals( 1, copyFound.getChangelists().size() );
        assertEquals( 2, copyFound.getUserAssignments().size() );
        assertTrue( copyFound.getComments().isEmpty() );
        manager.putBack( engine, true );
    }

    /** A review's name in a page: the title encoded for HTML, its line breaks as br elements when asked for. */
    @Test
    void displayTextAsHtml() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        final Review review = engine.reviewCreate( engine.userCreate( "alice" ), "Fix <b>\nthe lexer" );
        // '#' and ':' become hex entities, '<' and '>' become named ones, and the newline gets a
        // br element in front of it while staying in the text.
        assertEquals( "Review &#x23;" + review.getId() + "&#x3a; Fix &lt;b&gt;<br/>\nthe lexer", CollabUtils.reviewGetHtml( review, true ) );
    }
}
