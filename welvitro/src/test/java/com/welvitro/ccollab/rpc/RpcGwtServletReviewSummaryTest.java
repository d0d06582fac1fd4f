/*
 * Runs the review summary page's servlet calls on an engine from EngineTestAccess, placed in
 * CollabReusable's thread-local engine by reflection with alice as current user. Each test gets a
 * fresh review with alice as author. The servlet is an anonymous RpcGwtServlet whose
 * perThreadRequest holds a proxy request bound to a session map kept by this test instance.
 * Uploads go through the servlet's start and end calls, with one multipart post to
 * VersionContentUploadServlet per file between them; materials and summaries are then read back
 * through the servlet. tearDown removes the thread's engine and user so the next test or class
 * starts clean.
 */
package com.welvitro.ccollab.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.LocationConverter;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummaryChangelistAdapter;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.collections.Pair;

/**
 * The review summary page's calls to RpcGwtServlet on the embedded database, with the engine and
 * user on the request's thread as AuthTicketFilter leaves them: the summary and its materials
 * after an upload through versionupload, general info, checklists, participants, the phase,
 * hidden files and a copy.
 */
class RpcGwtServletReviewSummaryTest
{
    private Engine engine;
    private User alice;
    private Review review;
    /**
     * Backs the proxied HttpSession, so attributes set during a test stay for its later requests.
     */
    private final Map<String, Object> session = new HashMap<String, Object>();
    private RpcGwtServlet servlet;

    /** A request with the parameters and body, in the test's session. */
    private HttpServletRequest request( Map<String, String> parameters, byte[] body )
    {
        // Answers only attribute get, set and remove against the session map; every other session
        // method returns null.
        final HttpSession httpSession = (HttpSession) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
            ( proxy, method, args ) -> {
                switch ( method.getName() )
                {
                    case "getAttribute": return session.get( args[0] );
                    case "setAttribute": return session.put( (String) args[0], args[1] );
                    case "removeAttribute": return session.remove( args[0] );
                    default: return null;
                }
            } );
        // One stream per request: getInputStream wraps it anew on each call, but every wrapper
        // reads the same bytes, so the body can be read only once in total.
        final ByteArrayInputStream in = new ByteArrayInputStream( body );
        return (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            ( proxy, method, args ) -> {
                switch ( method.getName() )
                {
                    case "getSession": return httpSession;
                    case "getParameter": return parameters.get( args[0] );
                    // Always names the boundary b0undary, which matches the form upload() builds;
                    // empty-body requests report it too.
                    case "getContentType": return "multipart/form-data; boundary=b0undary";
                    case "getMethod": return "POST";
                    // Both length methods report the body's size, so callers of either one agree.
                    case "getContentLength": return body.length;
                    case "getContentLengthLong": return (long) body.length;
                    case "getServerPort": return 8080;
                    case "getInputStream": return new ServletInputStream()
                    {
                        public int read() { return in.read(); }
                        // Finished once the underlying stream has nothing left.
                        public boolean isFinished() { return in.available() == 0; }
                        public boolean isReady() { return true; }
                        public void setReadListener( ReadListener listener ) { }
                    };
                    default: return null;
                }
            } );
    }

    @BeforeEach
    void setUp() throws Exception
    {
        engine = EngineTestAccess.withContentStore().acquire();
        // Placed where the servlet and CollabReusable look for the engine; removed again in
        // tearDown.
        threadEngine().set( engine );
        alice = engine.userCreate( "alice" );
        alice.save( true );
        CollabReusable.setCurrentUser( alice );
        // createReview returns the new review's id, which is loaded here as the Review object.
        review = engine.loadEngineObjectById( Review.class, new CollabJSON7001( engine, alice ).createReview( "alice" ) );
        servlet = new RpcGwtServlet()
        {
            {
                perThreadRequest = new ThreadLocal<HttpServletRequest>();
                // The servlet's own request has no parameters and an empty body but shares the
                // test's session.
                perThreadRequest.set( request( new HashMap<String, String>(), new byte[0] ) );
            }
        };
        // Alice becomes the review's author; participant tests below count on her being its only
        // author.
        servlet.participantAssign( review.getId(), alice.getId(), "author" );
    }

    /** The next test class on this thread takes its own engine, as a request does after AuthTicketFilter. */
    @AfterEach
    void tearDown() throws Exception
    {
        // Removing the engine keeps it from leaking into later tests on this thread.
        threadEngine().remove();
        CollabReusable.setCurrentUser( null );
    }

    @SuppressWarnings( "unchecked" )
    static ThreadLocal<Engine> threadEngine() throws Exception
    {
        // Reads the static field threadLocalEngine by reflection; get(null) works because the
        // field is static. RpcGwtServletExternalIssueTest uses this method too.
        final java.lang.reflect.Field field = CollabReusable.class.getDeclaredField( "threadLocalEngine" );
        field.setAccessible( true );
        return (ThreadLocal<Engine>) field.get( null );
    }

    /** Uploads the files with their contents as the upload dialog does: start, a multipart post to versionupload per file, end. */
    private void upload( String... pathsAndContents ) throws Exception
    {
        // Arguments alternate between path and content, so an even count is required: with an odd
        // count pathsAndContents[i + 1] throws.
        final ArrayList<String> paths = new ArrayList<String>();
        for ( int i = 0; i < pathsAndContents.length; i += 2 )
            paths.add( pathsAndContents[i] );
        // startFileUpload returns the new changelist's id and a map from each path to the version
        // id reserved for it; both go to versionupload as parameters.
        final Pair<Integer, HashMap<String, Integer>> started = servlet.startFileUpload( review.getId(), paths );
        for ( int i = 0; i < pathsAndContents.length; i += 2 )
        {
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put( "changelistId", String.valueOf( started.getA() ) );
            parameters.put( "versionId", String.valueOf( started.getB().get( pathsAndContents[i] ) ) );
            final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance( getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
                    // Any sendError from the upload servlet fails the test, showing its arguments.
                    assertFalse( method.getName().equals( "sendError" ), "the upload was refused: " + Arrays.toString( args ) );
                    return null;
                } );
            // A multipart body with an ajax field set to true and one file part named files, whose
            // filename is the path and whose content is the text.
            final String form = "--b0undary\r\nContent-Disposition: form-data; name=\"ajax\"\r\n\r\ntrue\r\n--b0undary\r\nContent-Disposition: form-data; "
                                + "name=\"files\"; filename=\"" + pathsAndContents[i] + "\"\r\nContent-Type: text/plain\r\n\r\n" + pathsAndContents[i + 1]
                                + "\r\n--b0undary--\r\n";
            // A new upload servlet for each file, called through doPost directly.
            new VersionContentUploadServlet().doPost( request( parameters, form.getBytes( StandardCharsets.UTF_8 ) ), response );
        }
        // Ends the upload of this changelist after all its files are posted.
        servlet.endFileUpload( review.getId(), started.getA() );
    }

    private DMUnversionedReviewSummaryChangelist onlyChangelist( DMUnversionedReviewMaterials materials )
    {
        // Takes the first SCM group and its first changelist; callers have just one of each or
        // need only the first.
        final DMScmMaterials scm = materials.getMaterials().values().iterator().next();
        return (DMUnversionedReviewSummaryChangelist) scm.getChangelistsMap().values().iterator().next();
    }

    @Test
    void summaryAndMaterialsAfterAnUpload() throws Exception
    {
        // Fetched before the upload, so updateFrom below has to bring the new materials into this
        // outdated copy.
        final DMUnversionedReviewSummary shown = servlet.getReviewSummaryEverythingButFiles( review.getId(), 8 );
        upload( "src/A.java", "class A {}\n", "src/B.java", "class B {}\n" );
        // updateFrom only returns the updates; shown changes when each one runs.
        for ( IUpdate update : shown.updateFrom( servlet.getReviewSummary( review.getId(), null, 8, null, false ) ) )
            update.run();
        assertEquals( 1, shown.getMaterials().size(), "the refresh brings the upload" );
        final DMUnversionedReviewSummary summary = servlet.getReviewSummaryEverythingButFiles( review.getId(), 8 );
        assertEquals( review.getId().intValue(), summary.getReviewId() );
        assertEquals( 1, summary.getParticipants().size() );
        assertEquals( Phase.PLANNING, summary.getPhase() );
        final DMUnversionedReviewSummaryChangelist changelist = onlyChangelist( servlet.getReviewMaterials( review.getId(), 8 ) );
        assertEquals( 2, changelist.getFiles().size() );
        final String table = changelist.getTable().asString();
        assertTrue( table.contains( "src/A.java" ) && table.contains( "src/B.java" ), table );
        // The table links each file through its latest version id.
        assertTrue( table.contains( "fileVersion-" + changelist.getFiles().get( 0 ).getLatestVersionId() ), table );
        // The stored content's first line is the text without its line break.
        assertEquals( "class A {}", review.getMostRecentVersions().get( 0 ).getContentAsLines()[0] );
        servlet.uploadURL( review.getId(), "https://example.org/spec.html" );
        // The uploaded address forms a changelist of its own, next to the one made by upload().
        assertEquals( 2, review.getChangelists().size(), "the address is a changelist of its own" );
    }

    /** A conversation's row in the materials links to its place in the file, the page of a pin with it. */
    @Test
    void aConversationRowLinksToItsPlace() throws Exception
    {
        upload( "a.txt", "a\n" );
        final int version = review.getMostRecentVersions().get( 0 ).getId();
        // A pin at 600, 900 on page 2; the row's link encodes this as P2~600~900~ in the location.
        servlet.createCommentAt( LocationConverter.convert( review.getId(), version, new CoordinateLocator( 2, 600, 900, 0 ) ), "on page 2", null );
        final String row = onlyChangelist( servlet.getReviewMaterials( review.getId(), 8 ) ).getConvoRows().values().iterator().next().asString();
        assertTrue( row.contains( "href=\"#file:review=" + review.getId() + "/version=" + version + "/location=P2~600~900~" ), row );
    }

    /**
     * A file uploaded twice has a table in each upload, and the later one lists the conversations
     * on the earlier version too: the page inserts each row after the element with the id of the
     * row it follows, so no two rows in the page share an id.
     */
    @Test
    void twoUploadsOfAFileGetDistinctConversationRowIds() throws Exception
    {
        upload( "a.txt", "a\nb\n" );
        final int first = review.getMostRecentVersions().get( 0 ).getId();
        servlet.createCommentAt( LocationConverter.convert( review.getId(), first, new LineLocator( 1 ) ), "on the first", null );
        upload( "a.txt", "a\nc\n" );
        final int second = review.getMostRecentVersions().get( 0 ).getId();
        servlet.createCommentAt( LocationConverter.convert( review.getId(), second, new LineLocator( 2 ) ), "on the second", null );
        final ArrayList<String> ids = new ArrayList<String>();
        // All changelists of the one SCM group are read, one per upload.
        for ( DMReviewSummaryChangelist changelist : servlet.getReviewMaterials( review.getId(), 8 ).getMaterials().values().iterator().next().getChangelistsMap().values() )
            for ( SafeHtml row : ( (DMUnversionedReviewSummaryChangelist) changelist ).getConvoRows().values() )
                ids.add( row.asString().replaceFirst( "(?s)^<tr id=\"([^\"]*)\".*", "$1" ) );
        // The first upload's conversation shows in both tables and the second's only in its own,
        // so three rows in all.
        assertEquals( 3, ids.size(), "the first upload's conversation in both tables, the second's in its own: " + ids );
        assertEquals( 3, new HashSet<String>( ids ).size(), "row ids repeat: " + ids );
    }

    /**
     * A refresh adds a new conversation's row after the row it follows, and a conversation whose row changed (another
     * user's reply makes it unread) gets the cells after its first two under its own row id, as the page replaces them.
     */
    @Test
    void aRefreshAddsRowsAfterTheRowTheyFollowAndUpdatesAChangedRowByItsOwnId() throws Exception
    {
        upload( "a.txt", "a\nb\n" );
        final int version = review.getMostRecentVersions().get( 0 ).getId();
        servlet.createCommentAt( LocationConverter.convert( review.getId(), version, new LineLocator( 2 ) ), "on b", null );
        final DMUnversionedReviewSummaryChangelist shown = onlyChangelist( servlet.getReviewMaterials( review.getId(), 8 ) );
        final String rowId = shown.getConvoRows().values().iterator().next().asString().replaceFirst( "(?s)^<tr id=\"([^\"]*)\".*", "$1" );
        final User bob = engine.userCreate( "bob" );
        bob.save( true );
        CollabReusable.setCurrentUser( bob );
        servlet.createCommentAt( LocationConverter.convert( review.getId(), version, new LineLocator( 2 ) ), "a reply", null );
        servlet.createCommentAt( LocationConverter.convert( review.getId(), version, new LineLocator( 1 ) ), "on a", null );
        CollabReusable.setCurrentUser( alice );
        final ArrayList<String> told = new ArrayList<String>();
        // Records each added row by the key it follows, and each changed row by its id together
        // with whether its HTML starts at the participant cell.
        shown.addUnversionedChangelistListener( new DMUnversionedReviewSummaryChangelistAdapter()
        {
            @Override
            public void convoRowsAdded( IUnversionedReviewSummaryChangelist changelist, LinkedHashMap<String, SafeHtml> rows )
            {
                for ( Map.Entry<String, SafeHtml> row : rows.entrySet() )
                    told.add( "added after " + row.getKey() );
            }

            @Override
            public void convoRowsChanged( IUnversionedReviewSummaryChangelist changelist, Map<String, SafeHtml> rows )
            {
                for ( Map.Entry<String, SafeHtml> row : rows.entrySet() )
                    told.add( "changed " + row.getKey() + ": " + row.getValue().asString().startsWith( "<tr><td class=\"participant\">" ) );
            }
        } );
        final ArrayList<IUpdate> updates = new ArrayList<IUpdate>();
        // merge only collects updates; the listener fires once they run.
        shown.merge( onlyChangelist( servlet.getReviewMaterials( review.getId(), 8 ) ), updates );
        for ( IUpdate update : updates )
            update.run();
        // Exactly two notices: the new conversation's row is keyed by rowId, the row it follows,
        // and the replied-to conversation changed under its own id.
        assertEquals( Arrays.asList( "added after " + rowId, "changed " + rowId + ": true" ), told );
    }

    @Test
    void hiddenFilesStayOutOfTheMaterials() throws Exception
    {
        upload( "a.txt", "a\n", "b.txt", "b\n" );
        final int hidden = review.getMostRecentVersions().get( 0 ).getId();
        // hideVersions returns null when the version is hidden.
        assertEquals( null, servlet.hideVersions( Collections.singleton( hidden ), review.getId() ) );
        final DMUnversionedReviewMaterials materials = servlet.getReviewMaterials( review.getId(), 8 );
        assertEquals( 1, materials.getHidedFilesCount() );
        assertEquals( 1, onlyChangelist( materials ).getFiles().size() );
        // The extra true argument asks for edit mode, which lists hidden files again.
        assertEquals( 2, onlyChangelist( servlet.getReviewMaterials( review.getId(), 8, true, null ) ).getFiles().size(), "edit mode shows them" );
    }

    @Test
    void generalInfoIsChanged() throws Exception
    {
        servlet.setReviewTitle( review.getId(), "Parser rework" );
        // One day ahead, so the deadline lies in the future.
        final Date deadline = new Date( System.currentTimeMillis() + 86400000L );
        servlet.setReviewDeadLine( review.getId(), deadline );
        final DMUnversionedReviewSummary summary = servlet.getReviewSummary( review.getId(), null, 8, null, true );
        assertEquals( "Parser rework", summary.getGeneralInfo().getTitle() );
        // Compared in whole seconds, so losing milliseconds in storage doesn't fail the check.
        assertEquals( deadline.getTime() / 1000, summary.getGeneralInfo().getDeadline().getTime() / 1000 );
    }

    @Test
    void checklistAddedAndTicked() throws Exception
    {
        final Checklist checklist = engine.checklistCreate( "Security", "", Arrays.asList( "Inputs checked" ) );
        // The checklist is put on the review's template before addReviewChecklist adds it to the
        // review.
        engine.reviewTemplateChecklistCreate( review.getTemplate().getId(), checklist.getId(), false, false );
        servlet.addReviewChecklist( review.getId(), checklist.getId() );
        // The single item, Inputs checked, from the checklist just added.
        final int item = review.getChecklistItems( null ).get( 0 ).getId();
        servlet.setChecklistItemStatus( review.getId(), item, true );
        assertTrue( servlet.getReviewSummaryEverythingButFiles( review.getId(), 8 ).getReviewChecklists().get( 0 ).getChecklistItems().get( 0 )
                           .getStatus() );
    }

    @Test
    void participantsAddedMovedAndRemoved() throws Exception
    {
        final User bob = engine.userCreate( "bob" );
        bob.save( true );
        servlet.participantAssign( review.getId(), bob.getId(), "reviewer" );
        // Bob is first assigned as reviewer, then changed to observer; the summary reports the
        // role's system name.
        servlet.participantChangeRole( review.getId(), bob.getId(), "observer" );
        DMReviewParticipant found = null;
        for ( DMReviewParticipant participant : servlet.getReviewSummaryEverythingButFiles( review.getId(), 8 ).getParticipants() )
            if ( participant.getUser().getId() == bob.getId() )
                found = participant;
        assertEquals( "Observer", found.getRole().getSystemName() );
        servlet.participantRemove( review.getId(), bob.getId() );
        assertEquals( 1, review.getUserAssignments().size() );
        // A second removal fails because bob is no longer a participant.
        assertThrows( ServiceException.class, () -> servlet.participantRemove( review.getId(), bob.getId() ), "bob is no participant now" );
        // Alice is the only author, and removing her is refused.
        assertThrows( ServiceException.class, () -> servlet.participantRemove( review.getId(), alice.getId() ), "the only author stays" );
    }

    /** The header lists the recent reviews but the first, the one just opened. */
    @Test
    void anOpenedReviewIsTheLatestOfTheRecentReviews() throws Exception
    {
        final int other = new CollabJSON7001( engine, alice ).createReview( "alice" );
        servlet.getReviewSummaryEverythingButFiles( review.getId(), 8 );
        servlet.getReviewSummaryEverythingButFiles( other, 8 );
        // Most recent first: other was opened last, so it leads.
        assertEquals( Arrays.asList( other, review.getId() ), new ArrayList<Integer>( servlet.getRecentReviewInfo( alice.getId() ).keySet() ) );
    }

    @Test
    void aLogoutWithoutSingleSignOnReloadsTheClient() throws Exception
    {
        // Single sign-on is not configured here, and the logout redirect is show, which reloads
        // the client.
        assertEquals( "show", servlet.getClientSystemGlobals().getSSOLogoutRedirectURL() );
    }

    @Test
    void phaseFinishedAndReviewCopied() throws Exception
    {
        // Finishing planning moves the review on to inspecting and returns that phase's database
        // code.
        assertEquals( Phase.INSPECTING.getDbCode(), servlet.finishReviewPhase( review.getId(), null ).intValue() );
        final Integer copy = servlet.doCopyReview( review.getId(), alice.getId(), "Copy", true, false, false, false, false, false );
        assertNotNull( copy );
        final Review copied = engine.loadEngineObjectById( Review.class, copy );
        assertEquals( "Copy", copied.getTitle() );
        // The copy has one user assignment, as the original does.
        assertEquals( 1, copied.getUserAssignments().size() );
    }
}
