/*
 * Checks that system settings, group hierarchies, triggers, the integrity diagnostic and the
 * application state snapshot are stored and read back on the embedded database. Several tests
 * write through one engine, put it back and acquire a second from the same manager, so their
 * assertions see stored data rather than the first engine's objects. Some state is reached through
 * static calls: the group parents cache, the current user of CollabReusable, the trigger factory
 * and ApplicationStateCacheManager.INSTANCE. For that reason, the tests clear the cache before
 * re-reading and reset the current user after the page call.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.controllers.EditGroup;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.utils.Hashing;

class SystemSettingsAndGroupsTest
{
    /** What the admin system page saves is what a later engine reads; unset settings have their defaults. */
    @Test
    void systemSettingsOutliveTheEngine() throws Exception
    {
        final IEngineManager manager = EngineTest.initializedEmbedded();
        final Engine engine = manager.acquire();
        final SystemGlobals globals = engine.getSystemGlobals();
        // Read before any setter, so these are the values of unset settings.
        assertArrayEquals( new String[] { "UTF-8", "ISO-8859-1", "windows-1252" }, globals.getDiffCharsets() );
        assertTrue( globals.getSubscriptionRolePermissions().isAllowedToSubscribeAsObserver() );
        globals.setDiffCharsets( new String[] { "UTF-8", "Shift_JIS" } );
        globals.setReviewRejectReasons( new String[] { "Too big", "Wrong branch" } );
        globals.setSubscriptionRolePermissions( true, false, false );
        globals.setHideFilesAllowedRole( SystemGlobals.HideFilesAllowedRole.getByString( "ADMINS" ) );
        globals.setSavingsReportHourlyLaborCost( 72.5 );
        globals.setBugCreateUrl( "http://bugs.invalid/new?title=BUGSUBJECT" );
        FunFact.setAllFunFactsPlainText( engine, new String[] { "First fact", "Second fact" } );
        // Put back before the second acquire, which is the point by which the settings must be
        // stored.
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final SystemGlobals read = engine2.getSystemGlobals();
        assertArrayEquals( new String[] { "UTF-8", "Shift_JIS" }, read.getDiffCharsets() );
        // The reasons come back as one string with a newline between them.
        assertEquals( "Too big\nWrong branch", read.getReviewRejectReasons() );
        // Set with true, false, false, the permissions read back allow moderators and not
        // reviewers.
        assertTrue( read.getSubscriptionRolePermissions().isAllowedToSubscribeAsModerator() );
        assertFalse( read.getSubscriptionRolePermissions().isAllowedToSubscribeAsReviewer() );
        assertEquals( SystemGlobals.HideFilesAllowedRole.ADMINS, read.getHideFilesAllowedRole() );
        // An unknown name gives null rather than an exception.
        assertNull( SystemGlobals.HideFilesAllowedRole.getByString( "nobody" ) );
        assertEquals( 72.5, read.getSavingsReportHourlyLaborCost() );
        // The BUGSUBJECT placeholder is replaced by the subject in form encoding: Crash on save
        // becomes Crash+on+save.
        assertEquals( "http://bugs.invalid/new?title=Crash+on+save", read.getBugCreateUrl( "Crash on save" ) );
        assertArrayEquals( new String[] { "First fact", "Second fact" }, FunFact.getFunFactsPlainText( engine2 ) );
        manager.putBack( engine2, true );
    }

    /** Parents, children and administrators of groups, as the group pages relate them. */
    @Test
    void groupAdministratorsAndParents() throws Exception
    {
        final IEngineManager manager = EngineTest.initializedEmbedded();
        final Engine engine = manager.acquire();
        final User bob = engine.userCreate( "bob" );
        // Groups get random GUIDs and are found again by them after the change of engine.
        final GroupDescription parent = engine.groupCreateAdmin( Hashing.getGuid() );
        parent.setTitle( "Engineering" );
        final GroupDescription child = engine.groupCreateAdmin( Hashing.getGuid() );
        child.setTitle( "backend" );
        // The child is reporting-only and limited in templates; both are checked after the reload,
        // and the first keeps the child out of the selectable tree later.
        child.setReportingOnly( true );
        child.setAllTemplates( false );
        child.setDefaultReviewTemplateId( 7 );
        final GroupDescription other = engine.groupCreateAdmin( Hashing.getGuid() );
        other.setTitle( "Sales" );
        // Each group is saved after its setters, so the reload can see what they set.
        for ( GroupDescription group : Arrays.asList( parent, child, other ) )
            group.save( true );
        // child sits under parent, and bob administers parent and is a member of child, so he
        // reaches both.
        engine.groupMemberAdd( parent, child );
        engine.groupMemberAdminAdd( parent, bob );
        engine.groupMemberAdd( child, bob );
        manager.putBack( engine, true );

        // The parents cache is reached statically, so it is cleared for engine2 to read the
        // hierarchy from the database.
        Engine.clearGroupParentsCache();
        final Engine engine2 = manager.acquire();
        final User bob2 = engine2.userByLogin( "bob" );
        final GroupDescription parent2 = engine2.groupByGuid( parent.getGuid() );
        final GroupDescription child2 = engine2.groupByGuid( child.getGuid() );
        assertTrue( child2.isReportingOnly() );
        assertFalse( child2.isAllTemplates() );
        assertEquals( 7, child2.getDefaultReviewTemplateId() );
        assertTrue( parent2.isAllTemplates() );
        // The parent and child links are read in both directions, as are a group's administrators
        // and an administrator's groups.
        assertEquals( Collections.singletonList( child2 ), engine2.groupsByParentGroup( parent2 ) );
        assertEquals( Collections.singletonList( parent2 ), engine2.groupsByChildGroup( child2 ) );
        assertEquals( Collections.singletonList( bob2 ), engine2.usersGroupAdmins( parent2 ) );
        assertEquals( Collections.singletonList( bob2.getId() ), engine2.userIdsGroupAdmins() );
        assertEquals( Collections.singletonList( parent2 ), engine2.groupsByAdmin( bob2 ) );
        // Id 999 yields no entry, so only bob comes back.
        assertEquals( Collections.singletonList( bob2 ), new java.util.ArrayList<User>( engine2.loadByIds( UserData.class, Arrays.asList( bob2.getId(), 999 ) ).values() ) );
        // assertSame: the lookups give back the very instance that engine2 already holds, not a
        // new copy.
        assertSame( parent2, engine2.loadByIds( GroupDescriptionData.class, Collections.singletonList( parent2.getId() ) ).get( parent2.getId() ) );
        assertSame( child2, engine2.loadById( GroupDescriptionData.class, child2.getId() ) );
        // Parent before child: the group bob administers, then the one he is a member of.
        assertEquals( Arrays.asList( parent2, child2 ), engine2.groupsFind( bob2 ), "the groups bob administers or is in" );

        // a group administrator may delete the groups below the administered one, not others
        assertNull( child2.getWhyCanNotDelete( bob2 ) );
        assertNotNull( engine2.groupByGuid( other.getGuid() ).getWhyCanNotDelete( bob2 ) );
        // The built-in all-users group comes back as the same instance on a second lookup, and
        // even the system user may not delete it.
        final GroupDescription allUsers = engine2.groupFindBuiltIn( GroupDescription.GroupType.ALL_USERS );
        assertSame( allUsers, engine2.groupFindBuiltIn( GroupDescription.GroupType.ALL_USERS ) );
        assertNotNull( allUsers.getWhyCanNotDelete( engine2.userGetSystem() ) );

        // the tree of the administered groups, and of all groups with reporting-only ones left out
        final Map<GroupDescription, Set<GroupDescription>> related = engine2.groupsRelateParents( Arrays.asList( child2 ), true );
        // child2 maps to the set of its parent groups, here only parent2.
        assertEquals( Collections.singleton( parent2 ), related.get( child2 ) );
        final Map<GroupDescription, Set<GroupDescription>> tree = GroupDescription.toTree( related, true, true, null, GroupDescription.ALPHA_BY_TITLE );
        // The null key holds the roots of the tree.
        assertEquals( Collections.singleton( parent2 ), tree.get( null ) );
        assertEquals( Collections.singleton( child2 ), tree.get( parent2 ) );
        final Map<GroupDescription, Set<GroupDescription>> selectable = GroupDescription.toTree(
            engine2.groupsRelateParents( engine2.groupsFind(), false ), false, true, null, GroupDescription.ALPHA_BY_TITLE );
        // child2 is reporting-only, so it is not under parent2 in this tree of all groups.
        assertFalse( selectable.get( parent2 ).contains( child2 ) );
        // Possible participants of parent2 include members of the groups below it, reached here
        // through child2.
        assertEquals( Collections.singletonList( bob2 ), engine2.usersPossibleReviewParticipants( parent2 ), "members of the groups below" );
        final User erin = engine2.userCreate( "erin" );
        // With the built-in all-users group below child2, every user is eligible, erin too despite
        // belonging to no group; removing it afterwards keeps it from affecting the search and
        // deletion checks that follow.
        engine2.groupMemberAdd( child2, allUsers );
        assertEquals( Arrays.asList( bob2, erin ), engine2.usersPossibleReviewParticipants( parent2 ), "all users, the built-in group being below" );
        engine2.groupMemberRemove( child2, allUsers );

        // the search of the group pages: a part of the title, active groups only
        final java.util.List<com.welvitro.database.CriteriaFilter> filters = Arrays.asList(
            new com.welvitro.database.CriteriaFilter( "title", "ENG", com.welvitro.database.CriteriaFilter.Operator.LIKE, false ),
            new com.welvitro.database.CriteriaFilter( "active", Engine.CHAR_Y, com.welvitro.database.CriteriaFilter.Operator.EQUAL, false ) );
        // The upper-case ENG still matches Engineering, while Sales and backend fail the title
        // filter; the results are sorted by title, then by id.
        assertEquals( Collections.singletonList( parent2 ), engine2.findObjectsWithFilterSortLimit( GroupDescriptionData.class, GroupDescription.class,
            filters, new com.welvitro.collections.Pair<java.util.List<String>, String>( Arrays.asList( "title", "id" ), "ASC" ), 0, 10 ) );
        // The total counts the matches under the same filters, without sorting or a limit.
        assertEquals( 1, engine2.findTotalNumObjectsWithFilter( GroupDescription.class, filters ) );

        // Deleting the child removes its link to the parent, and its GUID no longer finds a group.
        child2.delete();
        assertTrue( engine2.groupsByParentGroup( parent2 ).isEmpty() );
        assertNull( engine2.groupByGuid( child.getGuid() ) );
        manager.putBack( engine2, true );
    }

    /** A group administrator's call of the Edit Group page that adds a child group changes nothing: only full administrators edit child groups. */
    @Test
    void groupAdministratorEditsNoChildGroups() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        final User bob = engine.userCreate( "bob" );
        final GroupDescription team = engine.groupCreateAdmin( Hashing.getGuid() ), other = engine.groupCreateAdmin( Hashing.getGuid() );
        engine.groupMemberAdminAdd( team, bob );
        bob.setLastLogin( new Date() );
        // bob is made the current user for the page call and cleared afterwards, so later code
        // does not see bob.
        CollabReusable.setCurrentUser( bob );
        // A JSON change model asking to add the other group as a child of team.
        final String model = "{\"inputName\":\"childGroups\",\"action\":\"ADD\",\"items\":[\"" + other.getId() + "\"]}";
        // The proxy request answers only the groupid parameter with team's id, plus a JSON content
        // type, an empty parameter map, a reader over the model and a request URL; any other
        // method gives null.
        new EditGroup().setPageContext( engine, (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            ( proxy, method, args ) -> switch ( method.getName() ) {
                case "getParameter" -> "groupid".equals( args[0] ) ? String.valueOf( team.getId() ) : null;
                case "getContentType" -> "application/json";
                case "getParameterMap" -> Map.of();
                case "getReader" -> new BufferedReader( new StringReader( model ) );
                case "getRequestURL" -> new StringBuffer( "http://localhost/go" );
                default -> null;
            } ), null, null );
        CollabReusable.setCurrentUser( null );
        assertTrue( engine.groupsByParentGroup( team ).isEmpty() );
    }

    /** Once the group between two others is deleted, the members below it are no longer participants of the top group. */
    @Test
    void deletingAMiddleGroupEndsItsAncestry() throws Exception
    {
        final IEngineManager manager = EngineTest.initializedEmbedded();
        final Engine engine = manager.acquire();
        final User bob = engine.userCreate( "bob" );
        final GroupDescription top = engine.groupCreateAdmin( Hashing.getGuid() );
        final GroupDescription middle = engine.groupCreateAdmin( Hashing.getGuid() );
        final GroupDescription bottom = engine.groupCreateAdmin( Hashing.getGuid() );
        for ( GroupDescription group : Arrays.asList( top, middle, bottom ) )
            group.save( true );
        // A chain of top, middle and bottom, with bob only in bottom, so he reaches top only
        // through middle.
        engine.groupMemberAdd( top, middle );
        engine.groupMemberAdd( middle, bottom );
        engine.groupMemberAdd( bottom, bob );
        assertEquals( Collections.singletonList( bob ), engine.usersPossibleReviewParticipants( top ) );
        middle.delete();
        assertEquals( Collections.emptyList(), engine.usersPossibleReviewParticipants( top ) );
        manager.putBack( engine, true );
    }

    /** A trigger the admin page saves is read back, with its arguments' variables checked and filled in. */
    @Test
    void triggerOfAnEvent() throws Exception
    {
        final IEngineManager manager = EngineTest.initializedEmbedded();
        final Engine engine = manager.acquire();
        final com.welvitro.ccollab.datamodel.triggers.CollabTrigger trigger =
            com.welvitro.ccollab.datamodel.triggers.CollabTrigger.loadSystemTriggers( engine )[0];
        assertTrue( trigger.isEmpty() );
        // An unclosed variable gives this exact message, an unknown property such as review.owner
        // gives some reason, and known properties with quotes around them give none.
        assertEquals( "A variable is not closed with '}'.", DataModelStringReplacements.whyReplacementFails( "${review.id" ) );
        assertNotNull( DataModelStringReplacements.whyReplacementFails( "${review.owner}" ) );
        assertNull( DataModelStringReplacements.whyReplacementFails( "\"${review.title}\" ${review.creator.login}" ) );
        trigger.setExecutable( "/bin/true" );
        trigger.setArguments( "${review.id} \"${review.title}\"" );
        // Saved through the first engine and read through the second below.
        trigger.save( engine );
        final Review review = engine.reviewCreate( engine.userCreate( "carol" ), "Fix the build" );
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final com.welvitro.ccollab.datamodel.triggers.CollabTrigger read =
            com.welvitro.ccollab.datamodel.triggers.CollabTrigger.loadSystemTriggers( engine2 )[0];
        assertEquals( "/bin/true", read.getExecutable() );
        final DataModelStringReplacements replacer = new DataModelStringReplacements();
        replacer.setReview( engine2.loadEngineObjectById( Review.class, review.getId() ) );
        // Variables are filled in and the quotes kept as written: for review id 5 the result would
        // be 5 "Fix the build" carol.
        assertEquals( review.getId() + " \"Fix the build\" carol", replacer.replaceStrings( read.getArguments() + " ${review.creator.login}" ) );

        // put in force, the trigger runs its program with the deleted review's data
        final java.io.File out = new java.io.File( java.nio.file.Files.createTempDirectory( "trigger" ).toFile(), "out" );
        read.setExecutable( "/bin/sh" );
        // sh -c runs the quoted script, which writes the id and title to the temporary file; the
        // single quotes keep the path one word.
        read.setArguments( "-c \"echo ${review.id} ${review.title} > '" + out + "'\"" );
        read.save( engine2 );
        // onServerStart comes after the save, so it meets the changed trigger.
        engine2.getSystemGlobals().onServerStart();
        com.welvitro.ccollab.datamodel.triggers.TriggerFactory.getTriggers().reviewDeleted( engine2.loadEngineObjectById( Review.class, review.getId() ) );
        // The program may finish after reviewDeleted returns, so the file is polled up to 100
        // times at 100 ms, 10 s in all, until it exists and is not empty.
        for ( int i = 0; i < 100 && ( !out.isFile() || out.length() == 0 ); i++ )
            Thread.sleep( 100 );
        // trim drops the newline that echo adds, and the shell consumed the double quotes, so the
        // title shows without them.
        assertEquals( review.getId() + " Fix the build", new String( java.nio.file.Files.readAllBytes( out.toPath() ) ).trim() );
        manager.putBack( engine2, true );
    }

    /** The integrity diagnostic finds a lost ancestry of the groups, and the repair writes it anew. */
    @Test
    void groupAncestryDiagnosedAndRepaired() throws Exception
    {
        final IEngineManager manager = EngineTest.initializedEmbedded();
        final Engine engine = manager.acquire();
        final GroupDescription parent = engine.groupCreateAdmin( Hashing.getGuid() );
        final GroupDescription child = engine.groupCreateAdmin( Hashing.getGuid() );
        engine.groupMemberAdd( parent, child );
        final com.welvitro.ccollab.diagnostics.CountingDiagnostic healthy =
            new com.welvitro.ccollab.diagnostics.CountingDiagnostic( new com.welvitro.ccollab.diagnostics.DatabaseIntegrityDiagnostic() );
        healthy.run( engine );
        assertEquals( 0, healthy.getCount( com.welvitro.ccollab.diagnostics.IDiagnosticRunner.Result.FAILURE ) );
        // Raw SQL on the engine's connection removes every ancestry row that links two different
        // groups and keeps any row of a group with itself; only the statement is closed, and the
        // connection stays with the engine.
        try ( java.sql.Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            statement.executeUpdate( "DELETE FROM groupancestry WHERE groupancestry_ancestorid <> groupancestry_descendantid" );
        }
        final com.welvitro.ccollab.diagnostics.CountingDiagnostic broken =
            new com.welvitro.ccollab.diagnostics.CountingDiagnostic( new com.welvitro.ccollab.diagnostics.DatabaseIntegrityDiagnostic() );
        broken.run( engine );
        // The lost link shows up as exactly one failure.
        assertEquals( 1, broken.getCount( com.welvitro.ccollab.diagnostics.IDiagnosticRunner.Result.FAILURE ) );
        // The repair run's own counts are not checked; only the diagnostic run afterwards judges
        // it.
        new com.welvitro.ccollab.diagnostics.CountingDiagnostic( new com.welvitro.ccollab.diagnostics.FixDatabaseDataDiagnostic() ).run( engine );
        final com.welvitro.ccollab.diagnostics.CountingDiagnostic repaired =
            new com.welvitro.ccollab.diagnostics.CountingDiagnostic( new com.welvitro.ccollab.diagnostics.DatabaseIntegrityDiagnostic() );
        repaired.run( engine );
        assertEquals( 0, repaired.getCount( com.welvitro.ccollab.diagnostics.IDiagnosticRunner.Result.FAILURE ) );
        // The parent is found through the ancestry again after the repair.
        assertEquals( Collections.singletonList( parent ), engine.groupsByChildGroup( child ) );
        manager.putBack( engine, true );
    }

    /** The monitoring snapshot counts the users and logs the count of active ones for the charts of use. */
    @Test
    void applicationStateSnapshot() throws Exception
    {
        final IEngineManager manager = EngineTest.initializedEmbedded();
        final Engine engine = manager.acquire();
        final User gina = engine.userCreate( "gina" );
        // Disabled and saved, gina is the one disabled user.
        gina.setActive( false );
        gina.save( true );
        // Recording activity makes hank the one user active in the past 24 hours.
        engine.userCreate( "hank" ).updateLastActivity( true, "test" );
        final com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager cache =
            com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager.INSTANCE;
        // The snapshot belongs to a shared instance, refreshed from this engine before its counts
        // are read.
        cache.update( engine );
        assertEquals( 1, cache.getSnapshot().getNumUsersDisabled() );
        assertEquals( 1, cache.getSnapshot().getNumUsersActivePast24Hours() );
        assertTrue( cache.getSnapshot().getMillisSinceLastUpdate() >= 0 );
        // The log is read from the epoch on; the test expects exactly one entry, with one user
        // active in the past month, and null once the log is exhausted.
        try ( com.welvitro.streams.ITypedInputStream<com.welvitro.ccollab.database.ICollaboratorStoredProcedures.ApplicationStateLogEntry> log =
                  engine.getImplData().getStoredProcedures().queryReportApplicationStateLog( new java.util.Date( 0 ), null ) )
        {
            assertEquals( 1, log.read().getNumUsersActivePastMonth() );
            assertNull( log.read() );
        }
        manager.putBack( engine, true );
    }
}
