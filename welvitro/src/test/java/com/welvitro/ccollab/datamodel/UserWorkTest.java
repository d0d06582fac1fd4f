/*
 * Covers what a user sees as work, and what the searches find, on the embedded database from
 * ReviewContentTest.manager. The searches also run on MariaDB when it can be reached. Action items
 * come from the review's phase and each user's role, so the tests move a review through Workflow
 * and read each user's items with the types helper. The stored-procedure searches return rows that
 * the ids helper reduces to a set of first-column values. The last test shows the default template
 * as clients receive it, and how a group narrows the templates.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfoImpl;
import com.welvitro.utils.Hashing;

/** What users have to do (action items, todos), the finders of their work and the searches of review text, on the embedded database. */
class UserWorkTest
{
    private static List<ActionItemType> types( User user )
    {
        // Lists the types in the order getActionItems returns them, so the checks compare both
        // order and count.
        final List<ActionItemType> types = new ArrayList<ActionItemType>();
        for ( ActionItem item : user.getActionItems() )
            types.add( item.getItemType() );
        return types;
    }

    /**
     * The items follow the review's phase and each user's role; completing a review of local
     * changes gives its author a commit todo, which closing takes off the list.
     */
    @Test
    void actionItemsAndCommitTodo() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        // Enables the commit item that the review's author gets later, when a review of local
        // changes is completed.
        engine.getSystemGlobals().setCreateReviewCommitActionItem( true );
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        // Role 2 shows to clients as Author and role 3 as Reviewer, as checked further down.
        new Assignment( engine, review, alice, 2 ).save( true );
        new Assignment( engine, review, bob, 3 ).save( true );
        assertEquals( Arrays.asList( ActionItemType.REVIEW_IN_PLANNING ), types( alice ) );
        assertTrue( bob.getActionItems().isEmpty(), "planning is the creator's" );
        assertEquals( 1, engine.assignmentsFind( 0, null, bob ).size() );
        // Only bob appears, as reviewer; alice's own assignment is not listed.
        assertEquals( Arrays.asList( com.welvitro.collections.Pair.of( engine.loadRoleById( 3 ), bob ) ), engine.assignmentsRecent( 13, alice, null, null ) );

        final User carol = engine.userCreate( "carol" );
        final GroupDescription pool = engine.groupCreateAdmin( Hashing.getGuid() );
        pool.setTitle( "Pool" );
        pool.setReviewPool( true );
        pool.save( true );
        engine.groupMemberAdd( pool, carol );
        // The pool's members are offered role 3 once the review is in inspection.
        review.setPoolAssignments( alice, Arrays.asList( new Review.PoolAssignmentInfo( pool, engine.loadRoleById( 3 ) ) ) );

        Workflow.changeReviewPhase( alice, review, Phase.INSPECTING );
        // In inspection, the creator waits, the pool member is asked to respond and bob is asked
        // to review.
        assertEquals( Arrays.asList( ActionItemType.REVIEW_WAITING_FOR_REVIEWERS ), types( alice ) );
        assertEquals( Arrays.asList( ActionItemType.REVIEW_POOL_RESPOND ), types( carol ), "a member of the pool may take part" );
        final ActionItem bobs = bob.getActionItems().get( 0 );
        assertEquals( ActionItemType.REVIEW_IN_PROGRESS_ATTACK, bobs.getItemType() );
        assertEquals( "ui#review:id=" + review.getId(), bobs.getRelativeUrl() );
        assertEquals( "Reviewer", bobs.getRole().getDisplayName() );
        Workflow.addComment( review, bob, null, OverallLocator.INSTANCE, "Why?", null, CommentType.USER_COMMENT );
        // bob's comment turns alice's item into one asking her to respond.
        assertEquals( Arrays.asList( ActionItemType.REVIEW_IN_PROGRESS_RESPOND ), types( alice ) );
        assertEquals( 1, engine.commentsFind( 0, null, bob, null, null ).size() );
        assertTrue( engine.commentsFind( 0, review, alice, null, null ).isEmpty() );

        // A changelist with no commit id, made on host-1, with one uploaded file at a local path.
        final Changelist local = engine.changelistCreate( null, ReviewContentTest.localScm( engine ), Hashing.getGuid(), new Date(), "alice", "", "host-1" );
        engine.versionCreateWithMd5( local.getId(), null, "src/Parser.java", "/home/alice/src/Parser.java", "1", ChangeType.UPLOADED, FileSource.UNKNOWN,
                                     null );
        review.addChangelist( local, alice, false, false, false, false );
        // Completing the review replaces alice's items with one asking her to commit.
        Workflow.changeReviewPhase( alice, review, Phase.COMPLETED );
        assertEquals( Arrays.asList( ActionItemType.REVIEW_NEEDS_COMMIT ), types( alice ) );
        // Seen from host-1, the item lists the local file under token NONE. Seen from host-2, it
        // lists no materials, so they are offered only to the host named on the changelist.
        final DMClientActionItem seen = ServerDMFactory.newClientActionItem( alice.getActionItems().get( 0 ), "host-1", alice );
        assertEquals( "Author", seen.getRoleText() );
        assertTrue( seen.isAuthorCurrentUser() );
        assertEquals( "NONE", seen.getClientScmMaterials().get( 0 ).getToken() );
        assertEquals( "/home/alice/src/Parser.java", seen.getClientScmMaterials().get( 0 ).getClientFiles().get( 0 ).getLocalFile().getPath() );
        assertTrue( ServerDMFactory.newClientActionItem( alice.getActionItems().get( 0 ), "host-2", alice ).getClientScmMaterials().isEmpty() );
        assertTrue( bob.getActionItems().isEmpty() );
        final List<Todo> todos = engine.todoFind( alice, null, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 10 );
        assertEquals( 1, todos.size() );
        assertEquals( review, todos.get( 0 ).getReview() );
        todos.get( 0 ).markClosed();
        todos.get( 0 ).save();
        assertTrue( alice.getActionItems().isEmpty() );
        assertEquals( 1, engine.todoFind( alice, review, Todo.Status.CLOSED, null, 0 ).size() );
        manager.putBack( engine, true );
    }

    private static Set<Object> ids( IQueryResultStream rows )
    {
        final Set<Object> ids = new HashSet<Object>();
        try
        {
            // Reads until read() returns null and keeps the first column of each row; the Set
            // collapses duplicate rows.
            for ( Object[] row = rows.read(); row != null; row = rows.read() )
                ids.add( row[0] );
        }
        finally
        {
            // The stream is closed even when a read throws.
            rows.close();
        }
        return ids;
    }

    /**
     * Reviews are found by title, by the text of user comments, by custom field values and by the
     * changelists they hold; on the embedded database and on MariaDB when one is reachable.
     */
    @Test
    void searchReviews() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        checkSearches( engine );
        // The embedded engine goes back before the MariaDB part, which may return early.
        manager.putBack( engine, true );
        try
        {
            final java.sql.Connection connection = DatabaseSupport.newMariaDbOrNull();
            if ( connection == null )
                return;
            // A non-null result fails the test before the engine is built.
            assertEquals( null, com.welvitro.ccollab.database.DatabaseManager.initializeDatabaseType( connection ) );
            final Engine onMariaDb = new Engine.Builder( com.welvitro.ccollab.database.DatabaseManager.getDatabaseType().getEngineImpl( connection, null ),
                                                         null, null, null ).getEngine();
            onMariaDb.setSaveImmediateMode( true );
            onMariaDb.upgradeDataStore( false );
            checkSearches( onMariaDb );
            // The finally block below releases the server even when a check fails or no server is
            // reachable.
            connection.close();
        }
        finally
        {
            DatabaseSupport.releaseMariaDb();
        }
    }

    private static void checkSearches( Engine engine )
    {
        final User carol = engine.userCreate( "carol" );
        final Review parser = engine.reviewCreate( carol, "Parser 100% faster" );
        final Review lexer = engine.reviewCreate( carol, "Lexer" );
        parser.setTemplate( engine.reviewTemplateGetDefault(), carol );
        lexer.setTemplate( engine.reviewTemplateGetDefault(), carol );
        // The comment text is uppercase, so the search for parser below finds it only by ignoring
        // case. The parser review gets only a read marker, not a user comment.
        Workflow.addComment( lexer, carol, null, OverallLocator.INSTANCE, "Needs a PARSER test", null, CommentType.USER_COMMENT );
        Workflow.markConversationRead( parser, carol, null, OverallLocator.INSTANCE, null );
        // Ticket is a string field made through the constructor, and Area is a selection field
        // with one item. lexer gets Ticket BUG-17, and parser gets the User Interface item.
        final MetaDataDescription ticket = new MetaDataDescription( engine, "AdminReviewFields", "Ticket", MetaDataDescription.Type.STRING, false );
        ticket.save( true );
        final MetaDataDescription area = engine.metaDataDescriptionCreateSelectField( "AdminReviewFields", "Area", "", 2, false, Review.class );
        final MetaDataSelectItem ui = engine.metaDataSelectItemCreate( area, "User Interface", "", 1 );
        lexer.getUserDefinedFields().setString( "Ticket", "BUG-17" );
        parser.getUserDefinedFields().setSelectItem( "Area", ui );

        final ICollaboratorStoredProcedures procedures = engine.getImplData().getStoredProcedures();
        // Only the parser title holds 100%.
        assertEquals( Collections.singleton( parser.getId() ), ids( procedures.querySearchReviewText( 10, "100%", null ) ), "% is no wildcard" );
        assertEquals( Collections.singleton( lexer.getId() ), ids( procedures.querySearchReviewByCommentText( 10, "parser" ) ),
                      "user comments only, ignoring case" );
        final Class<?> reviews = Engine.getDataObjectClass( "com.welvitro.ccollab.datamodel.ReviewData" );
        // bug finds BUG-17 in lexer's Ticket field, ignoring case; the defect field category holds
        // no such value.
        assertEquals( Collections.singleton( lexer.getId() ), ids( procedures.querySearchMetaDataString( 10, reviews, "AdminReviewFields", "Ticket", "bug" ) ) );
        assertTrue( ids( procedures.querySearchMetaDataString( 10, reviews, "AdminDefectFields", null, "bug" ) ).isEmpty() );
        // With no field name given, interface still finds the User Interface item set on parser.
        assertEquals( Collections.singleton( parser.getId() ), ids( procedures.querySearchMetaDataSelect( 10, reviews, "AdminReviewFields", null, "interface" ) ) );
        // The predicate holds for the Area selection field and not for the Ticket field made by
        // the constructor.
        assertTrue( MetaDataUtilities.REVIEW_EXTERNAL_PREDICATE.apply( area ) );
        assertFalse( MetaDataUtilities.REVIEW_EXTERNAL_PREDICATE.apply( ticket ) );

        // A changelist known by its commit id r42, with no GUID or host, added to lexer only.
        final Changelist commit = engine.changelistCreate( "r42", ReviewContentTest.localScm( engine ), null, new Date(), "carol", "", null );
        lexer.addChangelist( commit, carol, true, false, false, false );
        // Both reviews are still in planning, so the search restricted to inspection finds
        // nothing.
        assertEquals( Arrays.asList( lexer ), engine.reviewsFind( 0, null, "r42", null, null, Phase.PLANNING ) );
        assertTrue( engine.reviewsFind( 0, null, "r42", null, null, Phase.INSPECTING ).isEmpty() );
        // parser can take the changelist too, but lexer, which already holds it, comes first.
        assertEquals( Arrays.asList( lexer, parser ), carol.getReviewsCanUploadChangelists( "r42" ), "the review holding it first" );

        // Searching everywhere for parser finds lexer by its comment and parser by its title. The
        // order is not fixed, so the ids are compared as a set and parser's entry is picked by id.
        final List<?> found = com.welvitro.ccollab.jsonrpc.impl.utils.FindReviewsByTextHelper
            .findReviews( 10, engine, com.welvitro.jsonrpc.review.FindPlace.EVERYWHERE, "parser", "Ticket", carol ).getReviews();
        final ReviewInfoImpl first = (ReviewInfoImpl) found.get( 0 );
        final ReviewInfoImpl second = (ReviewInfoImpl) found.get( 1 );
        assertEquals( new HashSet<Object>( Arrays.asList( lexer.getId(), parser.getId() ) ),
                      new HashSet<Object>( Arrays.asList( first.getReviewId(), second.getReviewId() ) ), "by comment and by title" );
        assertEquals( "Parser 100% faster", ( parser.getId().equals( first.getReviewId() ) ? first : second ).getTitle() );
    }

    /** A user's new reviews get the default template; the clients see its selection field with its items and default. */
    @Test
    void defaultTemplateAsClientsSeeIt() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User dave = engine.userCreate( "dave" );
        final ReviewTemplate template = engine.reviewTemplateGetDefault();
        // A fresh database has one default template named Default; a user in no group gets that
        // template and no group.
        assertEquals( "Default", template.getName() );
        assertEquals( template, dave.getDefaultTemplate() );
        assertEquals( null, dave.getDefaultGroupToAssociateWithReview() );
        final MetaDataDescription area = engine.metaDataDescriptionCreateSelectField( "AdminReviewFields", "Area", "Where", 1, false, Review.class );
        // A selection field Area with one item, Database, which a MetaDataObject built from the
        // field then sets as the value the clients see as default.
        final MetaDataSelectItem db = engine.metaDataSelectItemCreate( area, "Database", "", 1 );
        MetaDataObject.createFromFields( engine, Collections.singletonList( area ), null ).setSelectItem( "Area", db );
        template.setReviewFieldDescriptions( Arrays.asList( area ) );
        template.save( true );

        final DMReviewTemplate seen = ServerDMFactory.newReviewTemplate( dave, template, true, 14000 );
        assertTrue( seen.isDefault() );
        // The client view lists the template's roles in the order Moderator, Author, Reviewer,
        // Observer.
        assertEquals( Arrays.asList( "Moderator", "Author", "Reviewer", "Observer" ),
                      Arrays.asList( ( (List<?>) seen.getRoles() ).stream().map( role -> ( (com.welvitro.ccollab.datamodel.client.impl.DMRole) role ).getName() ).toArray() ) );
        final DMCustomFieldSelection field = (DMCustomFieldSelection) seen.getReviewCustomFields().get( 0 );
        assertEquals( "Database", field.getDefaultValue() );
        assertEquals( Arrays.asList( "Database" ), field.getItems() );
        final Review review = engine.reviewCreate( dave, "Schema" );
        // A review created now carries the template's Area field.
        assertEquals( Arrays.asList( "Area" ), new ArrayList<String>( template.getUserDefinedReviewFields( review ).getKeys() ) );

        final ReviewTemplate quick = engine.reviewTemplateCreate( "Quick", "" );
        // With no group, dave gets every active template, the default first.
        assertEquals( Arrays.asList( template, quick ), engine.getReviewTemplatesList( dave ), "no group: every active template" );
        final GroupDescription team = engine.groupCreateAdmin( Hashing.getGuid() );
        team.setTitle( "Team" );
        // team offers only the templates added to it, here quick, which is also its default.
        team.setAllTemplates( false );
        engine.groupTemplateAdd( team, quick );
        team.setDefaultReviewTemplate( quick );
        engine.groupMemberAdd( team, dave );
        // As a member of team, dave has his reviews associated with it by default, is offered only
        // quick, and gets quick as his default template.
        assertEquals( team, dave.getDefaultGroupToAssociateWithReview() );
        assertEquals( Arrays.asList( quick ), engine.getReviewTemplatesList( dave ), "what the group offers" );
        assertEquals( quick, dave.getDefaultTemplate() );
        manager.putBack( engine, true );
    }
}
