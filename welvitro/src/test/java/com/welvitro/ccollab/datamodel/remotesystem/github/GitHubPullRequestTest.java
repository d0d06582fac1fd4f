/*
 * Tests the GitHub pull-request integration against a repository host process. "opened" webhook
 * payloads go through GitHubProcessor to make reviews, which are then read back through the
 * engine, the JSON review service and RpcGwtServlet. Review phases are changed through Workflow,
 * and the tests check what happened to the pull request and its commit statuses on the host. The
 * helpers run in a set order: system() saves the remote system from a JSON settings fragment, and
 * openPullRequest() first creates the pull request on the host and then sends its event. pull()
 * and info() flatten the host's and the servlet's answers into single strings, so that each
 * assertion can compare whole outcomes at once.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.jsonrpc.CommandContext;
import com.welvitro.ccollab.jsonrpc.JsonService;
import com.welvitro.ccollab.jsonrpc.impl.review.ReviewServiceImpl;
import com.welvitro.ccollab.rpc.RpcGwtServlet;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFindByIdRequest;

class GitHubPullRequestTest
{
    /**
     * An opened pull request's event makes its review with the files it changes, read from the
     * repository host (the stand-in); the JSON API's findReviewById describes it, with its template.
     */
    @Test
    void openedPullRequestMakesItsReview() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            // Every test builds its own engine over a fresh embedded database and turns on the
            // GitHub integration before saving its system.
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableGitHubIntegration( true );
            // The tracked branch main matches the event's base ref and the repository's
            // default_branch.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.GITHUB )
                .repoURI( url[0] + "/acme/widgets" ).apiToken( "good-token" ).branch( "main" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "acme/widgets", config, engine, null, true );
            // as the webhook's background job has it: saved when the job is done
            engine.setSaveImmediateMode( false );
            // The event names head h1 on speed and base b1 on main; the repository's html_url must
            // lie under the host so it can be matched to the saved system.
            final String event = "{\"action\":\"opened\",\"number\":1,\"pull_request\":{\"number\":1,\"title\":\"Faster\",\"user\":{\"login\":\"octo\"},"
                + "\"head\":{\"ref\":\"speed\",\"sha\":\"h1\"},\"base\":{\"ref\":\"main\",\"sha\":\"b1\"}},\"repository\":{\"full_name\":\"acme/widgets\","
                + "\"html_url\":\"" + url[0] + "/acme/widgets\",\"clone_url\":\"" + url[0] + "/acme/widgets.git\",\"default_branch\":\"main\"}}";
            new GitHubProcessor( engine, event ).processPullRequest( event );

            // The review is found by this system's id and the pull request number "1".
            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "1", null, null ).get( 0 ).getReview();
            // The list is the same three files with the same change kinds as in the Bitbucket
            // test, read for head h1 against base b1.
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", RemoteSystemTestSupport.files( review ) );
            // findReviewById runs under the context's authenticated user, here the review's
            // creator.
            final CommandContext context = new CommandContext( engine, null );
            context.setAuthenticatedUser( review.getCreator() );
            final ReviewServiceImpl service = new ReviewServiceImpl();
            service.setContext( context );
            // The request is parsed from JSON into ReviewFindByIdRequest, the form in which the
            // JSON API receives it.
            final Object info = service.findReviewById( JsonService.MAPPER.readValue( "{\"reviewId\":" + review.getId() + "}", ReviewFindByIdRequest.class ) );
            // The answer is turned into a tree, and its templateName must equal the default
            // template's name.
            assertEquals( engine.reviewTemplateGetDefault().getName(), JsonService.MAPPER.valueToTree( info ).path( "templateName" ).asText() );
        }
        finally
        {
            server.destroy();
        }
    }

    /**
     * The web client's Finish and Cancel ask RpcGwtServlet what the review's pull request is like:
     * a conflict and a running build (not the server's own status) warn before the merge, builds
     * before the close; a clean one, or one whose action is "Do nothing", warns of nothing.
     */
    @Test
    void finishWarnsOfTheStateOfThePullRequest() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            // Finish merges and Cancel closes, so both warning paths of the servlet have an action
            // to warn about.
            final RemoteSystem system = system( engine, url[0], "{\"autoMerge\":\"MERGE\",\"autoClose\":\"CLOSE\"}" );
            final Review clean = openPullRequest( engine, url[0], 1, "clean" );
            final Review dirty = openPullRequest( engine, url[0], 2, "dirty" );
            // The servlet runs outside a request, so the engine is put by reflection into
            // CollabReusable's private threadLocalEngine, and the current user is set, on this
            // thread.
            final java.lang.reflect.Field threadEngine = CollabReusable.class.getDeclaredField( "threadLocalEngine" );
            threadEngine.setAccessible( true );
            ( (ThreadLocal<Engine>) threadEngine.get( null ) ).set( engine );
            CollabReusable.setCurrentUser( clean.getCreator() );
            final RpcGwtServlet servlet = new RpcGwtServlet();
            // info() orders the flags as conflicts, out of date, unfinished builds, other builds;
            // the clean pull request raises none for merge or close.
            assertEquals( "false false false false", info( servlet.getPullRequestInfoForMerge( clean.getId() ) ) );
            assertEquals( "false false false false", info( servlet.getPullRequestInfoForClose( clean.getId() ) ) );
            // The dirty one raises only the conflict flag.
            assertEquals( "true false false false", info( servlet.getPullRequestInfoForMerge( dirty.getId() ) ) );

            final RemoteSystemHttpClient host = RemoteSystemHttpClient.bearer( "good-token" );
            // One status on head h1 sets state success, and a separate one posts only the
            // integration's own context.
            host.send( "POST", url[0] + "/api/v3/repos/acme/widgets/statuses/h1", Collections.singletonMap( "state", "success" ) );
            host.send( "POST", url[0] + "/api/v3/repos/acme/widgets/statuses/h1", Collections.singletonMap( "context", PullRequestProcessor.STATUS_CONTEXT ) );
            // Closing now warns of other builds: the finished foreign build counts, while the
            // integration's own context does not.
            assertEquals( "false false false true", info( servlet.getPullRequestInfoForClose( clean.getId() ) ) );
            // Both clean and dirty share head h1, so this pending status affects every review
            // here.
            host.send( "POST", url[0] + "/api/v3/repos/acme/widgets/statuses/h1", Collections.singletonMap( "state", "pending" ) );
            // For the merge, the pending build is reported as unfinished rather than as another
            // build.
            assertEquals( "false false true false", info( servlet.getPullRequestInfoForMerge( clean.getId() ) ) );

            final PrRemoteSystemConfig config = (PrRemoteSystemConfig) system.getJsonConfig();
            // With autoMerge set to NONE and saved, Finish has no merge to warn about, so even the
            // conflicting pull request warns of nothing.
            system.setConfig( new ObjectMapper().writeValueAsString( config.autoMerge( "NONE" ) ) );
            system.save( true );
            assertEquals( "false false false false", info( servlet.getPullRequestInfoForMerge( dirty.getId() ) ) );
        }
        finally
        {
            server.destroy();
            // The current user is cleared so that code later on this thread does not run as the
            // review's creator.
            CollabReusable.setCurrentUser( null );
        }
    }

    /**
     * A completed review's pull request is merged by the configured method, a cancelled one's
     * closed, and what is refused (a conflicting one's merge) is a comment of the remote system in
     * the review; with "Do nothing", or with builds, the pull request stays open.
     */
    @Test
    void reviewEndMergesOrClosesItsPullRequest() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            // The merge method SQUASH should show up on the host as the merge_method of the merged
            // pull request.
            final RemoteSystem system = system( engine, url[0], "{\"autoMerge\":\"SQUASH\",\"autoClose\":\"CLOSE\"}" );
            final Review completed = openPullRequest( engine, url[0], 1, "clean" );
            final Review cancelled = openPullRequest( engine, url[0], 2, "clean" );
            final Review conflicting = openPullRequest( engine, url[0], 3, "dirty" );
            Workflow.changeReviewPhase( completed.getCreator(), completed, Phase.COMPLETED );
            Workflow.changeReviewPhase( cancelled.getCreator(), cancelled, Phase.CANCELLED );
            // Pull request 3 is dirty, so completing its review asks for a merge the host refuses.
            Workflow.changeReviewPhase( conflicting.getCreator(), conflicting, Phase.COMPLETED );
            // pull() gives state, merged flag and method; a closed pull request that was never
            // merged ends with an empty method after the last space.
            assertEquals( "closed true squash", pull( url[0], 1 ) );
            assertEquals( "closed false ", pull( url[0], 2 ) );
            assertEquals( "open false ", pull( url[0], 3 ) );
            // The refusal reaches the review as its newest comment, whose text must contain the
            // reason.
            assertTrue( conflicting.getComments().get( conflicting.getComments().size() - 1 ).getText().contains( "was not merged: it has conflicts" ) );

            final PrRemoteSystemConfig config = (PrRemoteSystemConfig) system.getJsonConfig();
            // After autoMerge is set to NONE and saved, the next completed review's pull request
            // must stay open.
            system.setConfig( new ObjectMapper().writeValueAsString( config.autoMerge( "NONE" ) ) );
            system.save( true );
            final Review kept = openPullRequest( engine, url[0], 4, "clean" );
            Workflow.changeReviewPhase( kept.getCreator(), kept, Phase.COMPLETED );
            assertEquals( "open false ", pull( url[0], 4 ) );
            final Review built = openPullRequest( engine, url[0], 5, "clean" );
            // The success status lands on the shared head h1, so pull request 5 now has builds
            // when its review is rejected.
            RemoteSystemHttpClient.bearer( "good-token" ).send( "POST", url[0] + "/api/v3/repos/acme/widgets/statuses/h1", Collections.singletonMap( "state", "success" ) );
            Workflow.changeReviewPhase( built.getCreator(), built, Phase.REJECTED );
            assertEquals( "open false ", pull( url[0], 5 ), "a pull request with builds is not closed, as Cancel warns" );
        }
        finally
        {
            server.destroy();
        }
    }

    /** With "Wait for signature", a completed review's pull request is merged once its signer has signed it. */
    @Test
    void mergeWaitsForTheSignature() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            // waitForSignature holds the merge that MERGE would do until the review is signed.
            system( engine, url[0], "{\"autoMerge\":\"MERGE\",\"waitForSignature\":true}" );
            // E-signatures are enabled for the reviewer role and the views refreshed before the
            // review exists, so the new review falls under the rule.
            engine.getSystemGlobals().setESignatureEnableStatus( SystemGlobals.ESigEnableStatus.GLOBAL );
            engine.getSystemGlobals().setESigRoles( EnumSet.of( SystemGlobals.ESigRole.REVIEWER ) );
            engine.refreshViews();
            final Review review = openPullRequest( engine, url[0], 1, "clean" );
            final User bob = engine.userCreate( "bob" );
            bob.save( true );
            // The loop keeps the last possible role that is a reviewer; it stays null if there is
            // none.
            Role reviewer = null;
            for ( Role role : review.getPossibleRoles() )
                reviewer = role.isReviewer() ? role : reviewer;
            // bob is assigned as reviewer, so his is the signature the merge waits for.
            review.setAssignments( bob, Collections.singletonList( new Review.AssignmentInfo( bob, reviewer ) ) );
            Workflow.changeReviewPhase( bob, review, Phase.COMPLETED );
            // Completion alone leaves the pull request open while the signature is still missing.
            assertEquals( "open false ", pull( url[0], 1 ) );
            // A null result from signReview is asserted, and after it the pull request is merged
            // with the plain merge method.
            assertEquals( null, Workflow.signReview( bob, review, SignatureStatus.SIGNED ) );
            assertEquals( "closed true merge", pull( url[0], 1 ) );
        }
        finally
        {
            server.destroy();
        }
    }

    /**
     * With "Status check required" the review's state is the head commit's status (whose event
     * is no comment in the review); with "Auto assign reviewers" the pull request's reviewers that
     * the server knows are participants of its new review.
     */
    @Test
    void reviewStateIsTheHeadsStatusAndReviewersParticipate() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            system( engine, url[0], "{\"statusCheckRequired\":true,\"assignReviewers\":true}" );
            engine.userCreate( "bob" ).save( true );
            final RemoteSystemHttpClient host = RemoteSystemHttpClient.bearer( "good-token" );
            // The pull request must exist on the host before reviewers can be requested on it;
            // openPullRequest posts it again with a clean mergeable state.
            host.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=1&sha=h1&state=open", null );
            // zed has no user on the server and bob does, so only bob should join the review.
            host.send( "POST", url[0] + "/api/v3/repos/acme/widgets/pulls/1/requested_reviewers", Collections.singletonMap( "reviewers", new String[] { "bob", "zed" } ) );
            final Review review = openPullRequest( engine, url[0], 1, "clean" );
            final List<String> participants = new ArrayList<String>();
            for ( Review.AssignmentInfo info : review.getUserAssignmentInfos() )
                participants.add( info.user.getLogin() + " " + info.role.isReviewer() );
            // Each entry is login and reviewer flag, so the single entry "bob true" shows bob
            // joined as a reviewer and zed was left out.
            assertEquals( "[bob true]", participants.toString() );
            // With the status check required, opening the review leaves a pending status on head
            // h1.
            assertEquals( "pending", host.get( url[0] + "/api/v3/repos/acme/widgets/commits/h1/status" ).path( "statuses" ).path( 0 ).path( "state" ).asText() );
            Workflow.changeReviewPhase( review.getCreator(), review, Phase.COMPLETED );
            final JsonNode status = host.get( url[0] + "/api/v3/repos/acme/widgets/commits/h1/status" ).path( "statuses" ).path( 0 );
            // Completing the review turns the head's status into success under the integration's
            // own context.
            assertEquals( PullRequestProcessor.STATUS_CONTEXT + " success", status.path( "context" ).asText() + " " + status.path( "state" ).asText() );
            final int comments = review.getComments().size();
            // The payload repeats the integration's own success status for h1, as if the host's
            // status event came back.
            final String echo = "{\"sha\":\"h1\",\"context\":\"" + PullRequestProcessor.STATUS_CONTEXT + "\",\"state\":\"success\",\"repository\":{\"html_url\":\""
                + url[0] + "/acme/widgets\"}}";
            new GitHubBuildStatusProcessor( engine, echo ).updateBuildStatusFromPayload( echo );
            // The comment count taken before the echo must not change.
            assertEquals( comments, review.getComments().size(), "the review's own status event comes back as no comment" );
        }
        finally
        {
            server.destroy();
        }
    }

    /** The stand-in's pull request with the number: its state, whether it was merged and how. */
    private static String pull( String url, int number ) throws Exception
    {
        // Uses the same bearer token as the config to read pull request number from the host's
        // REST API.
        final JsonNode pull = RemoteSystemHttpClient.bearer( "good-token" ).get( url + "/api/v3/repos/acme/widgets/pulls/" + number );
        return pull.path( "state" ).asText() + " " + pull.path( "merged" ).asBoolean() + " " + pull.path( "merge_method" ).asText();
    }

    /**
     * Joins the four flags in a fixed order, conflicts, out of date, unfinished builds, other
     * builds, for one-string assertions.
     */
    private static String info( IPullRequestInfo info )
    {
        return info.hasConflicts() + " " + info.isBranchIsOutOfDate() + " " + info.hasUnfinishedBuilds() + " " + info.hasOtherBuilds();
    }

    /** The GitHub system of acme/widgets on the stand-in, tracking main, with the settings (JSON) besides. */
    private static RemoteSystem system( Engine engine, String url, String settings ) throws Exception
    {
        // The integration is enabled here so each test that calls system() gets it before the
        // save.
        engine.getSystemGlobals().setEnableGitHubIntegration( true );
        final ObjectMapper mapper = new ObjectMapper();
        final PrRemoteSystemConfig config = RemoteSystem.getEmptyConfig( RemoteSystemToken.GITHUB ).repoURI( url + "/acme/widgets" ).apiToken( "good-token" ).branch( "main" );
        // readerForUpdating lays the settings JSON over the base config, so only the keys it names
        // change and repoURI, token and branch stay.
        mapper.readerForUpdating( config ).readValue( settings );
        final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "acme/widgets", mapper.writeValueAsString( config ),
                                                                              engine, null, true );
        // The cache is restarted after the save, so it drops systems left from another test's
        // database.
        RemoteSystemCache.restart();
        return system;
    }

    /** The review that the "opened" event of the stand-in's pull request with the number (its head h1, mergeable_state as given) makes. */
    private static Review openPullRequest( Engine engine, String url, int number, String mergeableState ) throws Exception
    {
        // The host must hold the pull request, head h1 and the given mergeable state before the
        // event arrives, since later reads go to the host.
        RemoteSystemHttpClient.bearer( "good-token" ).send( "POST", url + "/_pulls?repo=acme/widgets&number=" + number + "&sha=h1&state=open&mergeable_state="
                                                            + mergeableState, null );
        final String event = "{\"action\":\"opened\",\"number\":" + number + ",\"pull_request\":{\"number\":" + number + ",\"title\":\"Faster\","
            + "\"user\":{\"login\":\"octo\"},\"head\":{\"ref\":\"speed\",\"sha\":\"h1\"},\"base\":{\"ref\":\"main\",\"sha\":\"b1\"}},"
            + "\"repository\":{\"full_name\":\"acme/widgets\",\"html_url\":\"" + url + "/acme/widgets\",\"clone_url\":\"" + url
            + "/acme/widgets.git\",\"default_branch\":\"main\"}}";
        new GitHubProcessor( engine, event ).processPullRequest( event );
        // The lookup passes no system id, only the number as text, and takes the first relation
        // found.
        return engine.remoteSystemReviewRelationFind( 0, null, null, null, String.valueOf( number ), null, null ).get( 0 ).getReview();
    }
}
