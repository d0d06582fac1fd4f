/*
 * Exercises a review's materials against a file-backed HSQLDB database that each test builds
 * through manager(): changelists and versions with stored content, comments and defects at
 * locators, activity spans, access rules, content cleanup and archiving, and defect state events.
 * manager() points the content cache at a temporary folder, wraps each connection, and upgrades
 * the data store once before returning, so every later acquire gets an engine over a ready schema.
 * Tests that check stored data put the engine back and acquire again, so the later reads go
 * through loads. Several tests write rows with SQL on the engine's own connection to set dates,
 * phases, links or access values directly.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CloseOnceConnection;
import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.manager.EngineManagerTrivial;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.utils.Hashing;

/** The materials of a review and what users write about them, on the embedded database. */
class ReviewContentTest
{
    /** An engine manager over a new embedded database with the data model created, as CollabReusable builds it. */
    static IEngineManager manager() throws Exception
    {
        // The content cache is global, so each call repoints it; content written by a test lands
        // in that test's new folder.
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        // Each call gets its own database file in a new temporary folder, so tests share no rows;
        // shutdown=false leaves the database open when a connection closes.
        final String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        // The supplier builds one engine per new connection: it opens the database as SA, lets
        // DatabaseManager detect the database type, and wraps the engine around the type's
        // implementation and the content cache's object store.
        final IEngineManager manager = new EngineManagerTrivial( () -> {
            final Connection connection = DatabaseTimer.wrap( new CloseOnceConnection( java.sql.DriverManager.getConnection( url, "SA", "" ) ) );
            // A non-null message means the type could not be set up; throwing SQLException makes
            // acquire fail instead of returning an engine over an unknown type.
            final String errorMsg = DatabaseManager.initializeDatabaseType( connection );
            if ( errorMsg != null )
                throw new SQLException( errorMsg );
            final Engine engine = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() ),
                ContentStoreFactory.getInstance().getObjectStore( SystemGlobals.getContentCache().getPath() ), null, new ParseLinesCache() ).getEngine();
            // Save-immediate mode lets the tests check the database right after each change
            // without an explicit commit step.
            engine.setSaveImmediateMode( true );
            return engine;
        } );
        final Engine engine = manager.acquire();
        // Creates the data model on the empty database; this must run before any test acquires an
        // engine and uses the tables.
        engine.upgradeDataStore( false );
        manager.putBack( engine, true );
        return manager;
    }

    /** The server of local uploads, as the JSON API's addFiles finds it. */
    static Scm localScm( Engine engine )
    {
        // The none-system server with no connection parameters, so every call returns the server
        // that holds local uploads.
        return engine.scmByServerConfiguration( NoneSystem.INSTANCE, ScmConnectionParameters.fromList( java.util.Collections.emptyList() ) );
    }

    /** A local changelist with a version in a review, a comment and a defect on the version, found by the review's getters. */
    @Test
    void commentsAndDefectsOnAVersion() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        // A null changelist number with a GUID, as local uploads are created, which makes its
        // version a local version below.
        final Changelist changelist = engine.changelistCreate( null, localScm( engine ), Hashing.getGuid(), new Date(), "alice", "first upload", null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "src/Parser.java", "/home/alice/src/Parser.java", "1",
                                                             ChangeType.UPLOADED, FileSource.UNKNOWN, null );
        final String md5 = Hashing.getMD5( "class Parser {}\n".getBytes( StandardCharsets.UTF_8 ) );
        // setContentByMd5 succeeds only when the store already holds content with that MD5; it
        // returns false before setContent stores the same bytes, and true after.
        assertFalse( version.setContentByMd5( md5 ), "not stored yet" );
        version.setContent( "class Parser {}\n".getBytes( StandardCharsets.UTF_8 ) );
        assertTrue( version.setContentByMd5( md5 ) );

        // The newline and the link come back as HTML, checked on the first comment below.
        Workflow.addComment( review, alice, version, new LineLocator( 3 ), "Why public?\nSee https://example.org/style.", null,
                             CommentType.USER_COMMENT );
        final Conversation atLine = engine.conversationFindOrCreate( review, version, new LineLocator( 3 ) );
        new Defect( engine, atLine, alice, "Leaks the reader" ).save( true );
        Workflow.addComment( review, alice, version, new CoordinateLocator( 2, 40, 50, 1 ), "Pin", null, CommentType.USER_COMMENT );
        Workflow.addComment( review, alice, null, com.welvitro.ccollab.datamodel.client.OverallLocator.INSTANCE, "Done", null,
                             CommentType.USER_COMMENT );
        Workflow.annotateVersion( review, alice, version, "Split out of Lexer" );
        // Marking the line-3 conversation read is stored as a comment of type MARK_READ at that
        // locator.
        Workflow.markConversationRead( review, alice, version, new LineLocator( 3 ), null );
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final Review found = engine2.loadEngineObjectById( Review.class, review.getId() );
        final List<Comment> comments = found.getComments();
        // Five comments in creation order: the line-3 comment, the pin, the review-wide comment,
        // the annotation and the mark-read; the defect is not counted among them.
        assertEquals( 5, comments.size() );
        assertEquals( com.welvitro.ccollab.datamodel.client.AnnotationLocator.INSTANCE, comments.get( 3 ).getLocator() );
        assertEquals( CommentType.FILE_ANNOTATION, comments.get( 3 ).getType() );
        // A new engine finds the same conversation by review, version and locator instead of
        // creating another, so its id matches.
        assertEquals( atLine.getId(), engine2.conversationFindOrCreate( found, version, new LineLocator( 3 ) ).getId() );
        assertEquals( CommentType.MARK_READ, comments.get( 4 ).getType() );
        assertEquals( new LineLocator( 3 ), comments.get( 4 ).getLocator(), "the conversation at line 3 read" );
        final Comment first = comments.get( 0 );
        assertEquals( version.getId(), first.getVersionId() );
        assertEquals( new LineLocator( 3 ), first.getLocator() );
        assertEquals( "alice", first.getCreator().getLogin() );
        assertEquals( "Why public?<br/>See <a href=\"https://example.org/style\" target=\"_blank\">https://example.org/style</a>.",
                      first.getHTMLText() );
        assertEquals( "Pin", comments.get( 1 ).getText() );
        final CoordinateLocator pin = (CoordinateLocator) comments.get( 1 ).getLocator();
        assertEquals( Arrays.asList( 2, 40, 50, 1 ), Arrays.asList( pin.getPage(), pin.getX(), pin.getY(), pin.getPinNumber() ) );
        assertEquals( null, comments.get( 2 ).getVersionId(), "the review overall" );
        // Coordinate locators are formatted from page and pin number alone; x and y do not appear
        // in the text.
        assertEquals( "Page 2, pin 1", com.welvitro.ccollab.report.PositionUtils.getCoordinateLocator( engine2, pin.getId() ) );
        final com.welvitro.ccollab.datamodel.client.CellLocator cell = new com.welvitro.ccollab.datamodel.client.CellLocator( "Q1", 2, 7 );
        final Conversation atCell = engine2.conversationFindOrCreate( found, version, cell );
        assertEquals( cell, atCell.getLocator() );
        // With CellLocator("Q1", 2, 7) the text reads row 7, column 2, so the second argument is
        // the column and the third the row.
        assertEquals( "Sheet Q1, row 7, column 2", com.welvitro.ccollab.report.PositionUtils.getCellLocator( engine2, atCell.getLine() ) );

        final List<Defect> defects = found.getDefects();
        assertEquals( 1, defects.size() );
        assertEquals( DefectState.OPEN, defects.get( 0 ).getState() );
        assertEquals( found.getId().intValue(), defects.get( 0 ).getReviewId() );
        // Within one engine a load by id returns the object already held, so the defect from the
        // review's list is the same instance.
        assertSame( defects.get( 0 ), engine2.loadEngineObjectById( Defect.class, defects.get( 0 ).getId() ) );

        final Version version2 = engine2.loadEngineObjectById( Version.class, version.getId() );
        assertTrue( version2.isLocalVersion() );
        assertEquals( Arrays.asList( version2 ), version2.getChangelist().getVersions() );
        assertEquals( "none", version2.getChangelist().getScm().getProvider() );
        assertSame( version2, defects.get( 0 ).getVersion() );
        assertEquals( "Parser.java", version2.getFile().getName() );
        // The version's file holds exactly the bytes stored by setContent in the first engine.
        assertEquals( "class Parser {}\n", new String( Files.readAllBytes( version2.getFile().toPath() ), StandardCharsets.UTF_8 ) );
        manager.putBack( engine2, true );
    }

    /** Time on a review adds up while the gaps between activities are short; a long gap or another page starts a new span. */
    @Test
    void activityOnAReview() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( bob, "Docs" );
        // The window starts an hour back, well before every registration, so all spans fall inside
        // it.
        final Date start = new Date( System.currentTimeMillis() - 3600 * 1000L );
        Workflow.registerUserActivity( bob, review, "Web UI" );
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // Moves the last activity date back 600 seconds, so the next registration sees a
            // ten-minute gap, short enough to be added to the span.
            statement.executeUpdate( "UPDATE activity SET activity_lastdate = activity_lastdate - INTERVAL '600' SECOND" );
        }
        Workflow.registerUserActivity( bob, review, "Web UI" );
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // A 20-minute gap is too long: the next registration starts a second span and the gap
            // is not counted.
            statement.executeUpdate( "UPDATE activity SET activity_lastdate = activity_lastdate - INTERVAL '20' MINUTE" );
        }
        Workflow.registerUserActivity( bob, review, "Web UI" );
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // Moved back 300 seconds, but the next activity is on another review, which starts a
            // span there instead of extending this one.
            statement.executeUpdate( "UPDATE activity SET activity_lastdate = activity_lastdate - INTERVAL '300' SECOND" );
        }
        Workflow.registerUserActivity( bob, engine.reviewCreate( bob, "Other" ), "Web UI" );
        // Activity outside any review; the 'R' total checked below still counts only the
        // 600-second gap.
        Workflow.registerUserActivity( bob, null, "Web UI" );
        final Date end = new Date( System.currentTimeMillis() + 1000 );
        final long onReviews = engine.activityTotalDuration( start, end, 'R' );
        // About 600 seconds in total: the short gap counts, the 20-minute gap doesn't, and the few
        // extra seconds allow for the time the test takes.
        assertTrue( onReviews >= 600 && onReviews < 610, "the short gap counts, the long one doesn't: " + onReviews );
        // Bob has no assignment yet, so no time is recorded with code 'A'.
        assertEquals( 0L, engine.activityTotalDuration( start, end, 'A' ).longValue() );
        assertEquals( 2, review.getActivity().size(), "the long gap started a second span" );
        assertEquals( onReviews, Activity.getSummary( review.getActivity() ).secondsForReview );
        // After bob gets this assignment his next registration is recorded with code 'A', as
        // checked below.
        new Assignment( engine, review, bob, 2 ).save( true );
        Workflow.registerUserActivity( bob, review, "Web UI" );
        assertEquals( 'A', review.getActivity().get( 2 ).getCode(), "an author's time" );
        assertEquals( 0L, engine.activityTotalDuration( end, new Date( end.getTime() + 1000 ), 'R' ).longValue() );
        // Reviews with bob's activity in the window, latest first: Other was registered after
        // Docs, so Docs is second.
        assertEquals( review, engine.reviewsFind( 10, start, end, bob )[1], "the latest first" );
        // The first argument limits the count, so a limit of 1 returns one review.
        assertEquals( 1, engine.reviewsFind( 1, start, end, bob ).length );
        // The system user has no activity, so nothing is found.
        assertEquals( 0, engine.reviewsFind( 10, start, end, engine.userGetSystem() ).length );
        manager.putBack( engine, true );
    }

    /** The content store's cleanup deletes only contents that no version refers to. */
    @Test
    void unusedContentDeleted() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final Changelist changelist = engine.changelistCreate( "r42", localScm( engine ), null, new Date(), "carol", "", null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "a.txt", null, "42", ChangeType.MODIFIED,
                                                             FileSource.UNKNOWN, null );
        // This content is referred to by a version, so the cleanup must keep it.
        version.setContent( "used".getBytes( StandardCharsets.UTF_8 ) );
        final byte[] unused = "unused".getBytes( StandardCharsets.UTF_8 );
        final ILargeObjectStore store = engine.getLargeObjectStore();
        // Written straight to the store with no version referring to it, so the cleanup should
        // delete it.
        store.write( Hashing.getMD5( unused ), new ByteArrayInputStream( unused ) );
        // A file copy in the unused content's document folder; the cleanup should delete the whole
        // folder along with the content.
        final File copy = new File( Version.documentFolder( Hashing.getMD5( unused ) ), "unused.txt" );
        copy.getParentFile().mkdirs();
        Files.write( copy.toPath(), unused );
        final List<String> failures = new ArrayList<String>();
        final AtomicInteger visited = new AtomicInteger();
        final AtomicInteger deleted = new AtomicInteger();
        // The visitor returns true to keep walking the store after each content, so both contents
        // are visited.
        store.accept( md5 -> {
            engine.deleteUnusedFile( md5, failures, visited, deleted, store );
            return true;
        } );
        // Two contents visited, the used and the unused one, and only the unused one deleted.
        assertEquals( Arrays.asList( 2, 1 ), Arrays.asList( visited.get(), deleted.get() ) );
        assertTrue( failures.isEmpty() );
        assertFalse( store.exists( Hashing.getMD5( unused ) ) );
        assertFalse( copy.getParentFile().exists(), "with its file copies" );
        assertTrue( store.exists( version.getContentMD5() ) );
        assertFalse( version.isLocalVersion() );
        manager.putBack( engine, true );
    }

    /** Archiving moves the contents that only versions in reviews finished in the period use out of the store. */
    @Test
    void archiveOfFinishedReviews() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final User dave = engine.userCreate( "dave" );
        final Review finished = engine.reviewCreate( dave, "Finished" );
        final Review active = engine.reviewCreate( dave, "Active" );
        // Shared and sharedAgain have the same content, so they share one stored MD5; old's
        // content is used by one version only.
        final Version old = versionWithContent( engine, "old.txt", "old" );
        final Version shared = versionWithContent( engine, "shared.txt", "shared" );
        final Version sharedAgain = versionWithContent( engine, "shared.txt", "shared" );
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // Links changelists to reviews directly: old and shared to the finished review,
            // sharedAgain to the active one.
            for ( int[] link : new int[][] { { finished.getId(), old.getChangelist().getId() }, { finished.getId(), shared.getChangelist().getId() },
                                             { active.getId(), sharedAgain.getChangelist().getId() } } )
                statement.executeUpdate( "INSERT INTO joinreviewchangelist (joinreviewchangelist_reviewid, joinreviewchangelist_changelistid) VALUES ("
                                         + link[0] + ", " + link[1] + ")" );
            // Sets the phase and the phase-change time in seconds that make this review count as
            // finished now, inside today's range.
            statement.executeUpdate( "UPDATE review SET review_phaseid = 5, review_lastphasechangedateinsecs = " + System.currentTimeMillis() / 1000
                                     + " WHERE review_id = " + finished.getId() );
        }
        assertEquals( Arrays.asList( "old.txt", "shared.txt" ), Arrays.asList( finished.getMostRecentVersions().get( 0 ).getFilePath(),
                                                                             finished.getMostRecentVersions().get( 1 ).getFilePath() ) );
        // A later upload of the same path in the active review, so that review's most recent
        // version of shared.txt is this one.
        final Version newer = versionWithContent( engine, "shared.txt", "newer" );
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            statement.executeUpdate( "INSERT INTO joinreviewchangelist (joinreviewchangelist_reviewid, joinreviewchangelist_changelistid) VALUES ("
                                     + active.getId() + ", " + newer.getChangelist().getId() + ")" );
        }
        assertEquals( Arrays.asList( newer ), active.getMostRecentVersions(), "the later upload of shared.txt" );
        final Date today = new Date();
        final Date yesterday = new Date( today.getTime() - 24 * 3600 * 1000L );
        // Counting only previews the archive: just old's content qualifies, one file of 3 bytes,
        // because shared's content is still used through sharedAgain by the active review.
        final ArchiveResult preview = engine.versionsArchiveCount( yesterday, today );
        assertEquals( Arrays.asList( 1, 3L ), Arrays.asList( preview.getArchivedFileCount(), preview.getArchivedBytes() ) );
        // A range that ends yesterday misses a review finished now, so nothing is counted.
        assertEquals( 0, engine.versionsArchiveCount( yesterday, yesterday ).getArchivedFileCount(), "finished today, not yesterday" );

        final File folder = Files.createTempDirectory( "archive" ).toFile();
        // The archived content is written to the folder under its MD5 as file name and removed
        // from the store.
        final ArchiveResult archived = engine.versionsArchive( yesterday, today, folder.getPath() );
        assertEquals( 1, archived.getArchivedFileCount() );
        assertEquals( 0, archived.getFailedFileCount() );
        assertEquals( "old", new String( Files.readAllBytes( new File( folder, old.getContentMD5() ).toPath() ), StandardCharsets.UTF_8 ) );
        assertFalse( engine.getLargeObjectStore().exists( old.getContentMD5() ) );
        assertTrue( engine.getLargeObjectStore().exists( shared.getContentMD5() ), "still used by an active review" );
        manager.putBack( engine, true );
    }

    /**
     * Each call creates a new local changelist with a fresh GUID, so equal paths and contents
     * still give separate versions and changelists.
     */
    private static Version versionWithContent( Engine engine, String path, String content )
    {
        final Changelist changelist = engine.changelistCreate( null, localScm( engine ), Hashing.getGuid(), new Date(), "dave", "", null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, path, path, "1", ChangeType.UPLOADED, FileSource.UNKNOWN, null );
        version.setContent( content.getBytes( StandardCharsets.UTF_8 ) );
        return version;
    }

    /** Who may see a review: its access setting, its participants and its group's members; administrators always. */
    @Test
    void accessToAReview() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final User author = engine.userCreate( "author" );
        final User reviewer = engine.userCreate( "reviewer" );
        final User member = engine.userCreate( "member" );
        final User stranger = engine.userCreate( "stranger" );
        final Review review = engine.reviewCreate( author, "Private" );
        // Roles 6 and 7 give the author and reviewer their assignments, which access and
        // getAuthors read below.
        new Assignment( engine, review, author, 6 ).save( true );
        new Assignment( engine, review, reviewer, 7 ).save( true );
        final GroupDescription group = engine.groupCreateAdmin( Hashing.getGuid() );
        group.setTitle( "Team" );
        engine.groupMemberAdd( group, member );
        engine.groupMemberAdd( group, reviewer );
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // Sets the access value 'P' and the review's group directly in the review row.
            statement.executeUpdate( "UPDATE review SET review_privateview = 'P', review_groupid = " + group.getId() + " WHERE review_id = " + review.getId() );
        }
        // Putting the engine back before acquiring again makes the reads below load the values
        // written by SQL.
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final Review found = engine2.loadEngineObjectById( Review.class, review.getId() );
        final User author2 = engine2.userByLogin( "author" );
        assertEquals( Arrays.asList( author2 ), found.getAuthors(), "role 6 is an author role, 7 a reviewer role" );
        assertEquals( author2, found.getAssignmentForUser( author2 ).getUser() );
        assertEquals( null, found.getAssignmentForUser( engine2.userByLogin( "member" ) ) );
        final List<String> allowed = new ArrayList<String>();
        // The admin login comes with the upgraded data store and is allowed whatever the review's
        // setting.
        for ( String login : Arrays.asList( "author", "reviewer", "member", "stranger", "admin" ) )
            if ( found.canAccessContent( engine2.userByLogin( login ) ) )
                allowed.add( login );
        // With 'P' only participants see the content: the member of the group who takes no part
        // and the stranger are refused.
        assertEquals( Arrays.asList( "author", "reviewer", "admin" ), allowed, "participants only" );
        try ( Statement statement = engine2.getImplData().getConnection().createStatement() )
        {
            // With 'B', a user needs both a role in the review and membership of its group.
            statement.executeUpdate( "UPDATE review SET review_privateview = 'B' WHERE review_id = " + review.getId() );
        }
        // The row was changed behind the engine, so caches are purged for the reload to read the
        // new value.
        engine2.purgeCaches( false );
        final Review groupParticipants = engine2.loadEngineObjectById( Review.class, review.getId() );
        assertTrue( groupParticipants.canAccessContent( engine2.userByLogin( "reviewer" ) ) );
        assertFalse( groupParticipants.canAccessContent( engine2.userByLogin( "author" ) ), "a participant outside the group" );
        assertFalse( groupParticipants.canAccessContent( engine2.userByLogin( "member" ) ), "a member who takes no part" );
        manager.putBack( engine2, true );
    }

    /** Archiving moves uploaded content that no version refers to and that was stored in the range, and counts it. */
    @Test
    void archiveOfAttachments() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final ILargeObjectStore store = engine.getLargeObjectStore();
        final String upload = Hashing.getMD5( "upload".getBytes( StandardCharsets.UTF_8 ) );
        final String oldUpload = Hashing.getMD5( "old upload".getBytes( StandardCharsets.UTF_8 ) );
        store.write( upload, new ByteArrayInputStream( "upload".getBytes( StandardCharsets.UTF_8 ) ) );
        store.write( oldUpload, new ByteArrayInputStream( "old upload".getBytes( StandardCharsets.UTF_8 ) ) );
        // The store keeps each content in a folder named by its MD5's first two characters; the
        // file's date is set ten days back, before the range.
        final File oldFile = new File( new File( SystemGlobals.getContentCache(), oldUpload.substring( 0, 2 ) ), oldUpload );
        assertTrue( oldFile.setLastModified( System.currentTimeMillis() - 10 * 24 * 3600 * 1000L ) );
        final Version used = versionWithContent( engine, "used.txt", "used" );
        final Date today = new Date();
        final Date yesterday = new Date( today.getTime() - 24 * 3600 * 1000L );
        final File folder = Files.createTempDirectory( "archive" ).toFile();
        // No reviews are finished here, so versionsArchive moves nothing and archiveAttachments
        // adds its counts to the same result.
        final ArchiveResult result = engine.versionsArchive( yesterday, today, folder.getPath() );
        engine.archiveAttachments( result, yesterday, today, folder.getPath() );
        // One file of 6 bytes, the length of "upload"; the old upload is outside the range and
        // used's content has a version.
        assertEquals( Arrays.asList( 1, 6L, 0 ), Arrays.asList( result.getArchivedFileCount(), result.getArchivedBytes(), result.getFailedFileCount() ) );
        assertEquals( "upload", new String( Files.readAllBytes( new File( folder, upload ).toPath() ), StandardCharsets.UTF_8 ) );
        assertFalse( store.exists( upload ) );
        assertTrue( store.exists( oldUpload ), "stored before the range" );
        assertTrue( store.exists( used.getContentMD5() ), "a version refers to it" );
        manager.putBack( engine, true );
    }

    /** A changelist added to a review is among its materials; the same commit again is skipped or refused; a later round is compared with the last. */
    @Test
    void addingChangelistsToAReview() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final User erin = engine.userCreate( "erin" );
        final Review review = engine.reviewCreate( erin, "Rounds" );
        final Version first = versionWithContent( engine, "a.txt", "one" );
        // A null return means the changelist was added; a refusal comes back as a message, as on
        // the second add.
        assertEquals( null, review.addChangelist( first.getChangelist(), erin, false, false, true, true ) );
        assertEquals( Arrays.asList( first.getChangelist() ), review.getChangelists() );
        assertEquals( Arrays.asList( review ), engine.reviewsFind( 10, first.getChangelist() ) );
        // The same changelist again is refused with a message naming the review that already holds
        // it.
        assertTrue( review.addChangelist( first.getChangelist(), erin, false, false, true, true ).contains( "already in Review #" ) );

        final Scm git = engine.scmByServerConfiguration( com.welvitro.scm.impl.git.GitSystem.INSTANCE,
                                                         ScmConnectionParameters.fromList( java.util.Collections.singletonList( "https://example.org/r.git" ) ) );
        final Changelist commit = engine.changelistCreate( "abc123", git, null, new Date(), "erin", "fix", null );
        final Version second = engine.versionCreateWithMd5( commit.getId(), null, "a.txt", null, "abc123", ChangeType.MODIFIED, FileSource.UNKNOWN, null );
        // Same path in a later changelist of the review, so the new version is compared with the
        // one from the earlier round.
        assertEquals( null, review.addChangelist( commit, erin, true, true, true, true ) );
        assertEquals( first, second.getPreviousVersion(), "compared with the last round" );
        assertEquals( Arrays.asList( first, second ), review.getAllVersionsWithPrevious() );
        final Changelist sameCommit = engine.changelistCreate( "abc123", git, null, new Date(), "erin", "fix", null );
        // Another changelist with the same commit id on the same git server is skipped: null comes
        // back, but the review still holds two changelists.
        assertEquals( null, review.addChangelist( sameCommit, erin, true, true, true, true ), "skipped" );
        assertEquals( 2, review.getChangelists().size() );
        assertEquals( 1, engine.activitiesByReview( review ).size() );

        // With materials added the planning phase can be finished, and the review moves to
        // INSPECTING.
        Workflow.finishPlanningPhase( erin, review );
        assertEquals( com.welvitro.ccollab.datamodel.client.Phase.INSPECTING, review.getPhase() );
        manager.putBack( engine, true );
    }

    /** Marking a defect fixed is recorded for the fixes feed; other state changes are not listed there. */
    @Test
    void defectFixesAreRecorded() throws Exception
    {
        final IEngineManager manager = manager();
        final Engine engine = manager.acquire();
        final User hal = engine.userCreate( "hal" );
        final Review review = engine.reviewCreate( hal, "Fixes" );
        final Defect defect = new Defect( engine, engine.conversationFindOrCreate( review, null, com.welvitro.ccollab.datamodel.client.OverallLocator.INSTANCE ),
                                          hal, "Typo" );
        defect.save( true );
        // EXTERNAL is a state change too, but only changes to FIXED are listed in the fixes feed.
        Workflow.changeDefectState( hal, defect, DefectState.EXTERNAL );
        Workflow.changeDefectState( hal, defect, DefectState.FIXED );
        // The second FIXED changes nothing, so it adds no event and the feed holds a single entry.
        Workflow.changeDefectState( hal, defect, DefectState.FIXED );
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final java.util.Iterator<ReviewEvent> fixes = engine2.reviewEventFindForFixFeed();
        final ReviewEvent fix = fixes.next();
        assertFalse( fixes.hasNext(), "one change to FIXED" );
        // The visitor overrides only the defect-state case, turning the event into its defect's
        // name, the new state and the actor.
        final String seen = fix.getEventType().accept( fix, new EventType.AbstractEventVisitor<String>()
        {
            @Override
            public String visitDefectStateChanged( Defect changed, DefectState state, User actor )
            {
                return changed.getName() + " " + state + " by " + actor.getLogin();
            }
        } );
        // A defect's name is D followed by its id.
        assertEquals( "D" + defect.getId() + " FIXED by hal", seen );
        assertEquals( DefectState.FIXED, engine2.loadEngineObjectById( Defect.class, defect.getId() ).getState() );
        manager.putBack( engine2, true );
    }
}
