/*
 * Drives GitLab merge requests end to end against a repository host process started by
 * RemoteSystemTestSupport, with an embedded database behind a fresh Engine. Each test first sets a
 * merge request's state at the host through its /_pulls path, then hands a webhook JSON payload to
 * GitLabProcessor, and finally looks up the review linked to the merge request number through
 * engine.remoteSystemReviewRelationFind. The second test also moves reviews through
 * Workflow.changeReviewPhase and reads the outcome back through the host's API v4 paths. Both
 * tests restart RemoteSystemCache and destroy the host process in finally, so no cached system or
 * running process is left for the next test.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;

class GitLabMergeRequestTest
{
    /**
     * An opened merge request's event makes its review; a push to its branch adds the new head
     * commit with the files it changes against the base, read from the host (the stand-in).
     */
    @Test
    void mergeRequestEventsMakeAndUpdateItsReview() throws Exception
    {
        // One-element array used as an out parameter: startRepositoryHost writes the host's base
        // URL into url[0], and every later URL is built from it.
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            // Client built with a null argument and used here only to post to the host's /_pulls
            // path, not to its authenticated API.
            final RemoteSystemHttpClient standIn = new RemoteSystemHttpClient( null );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            // GitLab integration is switched on in the system globals before the remote system is
            // saved.
            engine.getSystemGlobals().setEnableGitLabIntegration( true );
            // The config starts from GitLab's empty config, sets the repository URI under the host
            // and the token the host accepts, and is stored as its JSON text.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.GITLAB )
                .repoURI( url[0] + "/acme/widgets" ).apiToken( "good-token" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITLAB, "acme/widgets", config, engine, null, true );
            // as the webhook's background job has it: saved when the job is done
            engine.setSaveImmediateMode( false );
            // Project block shared by both payloads, so the open and the push events name the same
            // web URL, clone URL and default branch main.
            final String project = "\"project\":{\"web_url\":\"" + url[0] + "/acme/widgets\",\"git_http_url\":\"" + url[0]
                + "/acme/widgets.git\",\"default_branch\":\"main\"}";
            // Before the open event the host's merge request 4 on branch speed has head b1, which
            // is what the processor reads when the review is made.
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=b1&state=open&branch=speed", null );
            final String opened = "{\"user\":{\"username\":\"octo\"}," + project + ",\"object_attributes\":{\"iid\":4,\"action\":\"open\","
                + "\"title\":\"Faster\",\"url\":\"" + url[0] + "/acme/widgets/-/merge_requests/4\",\"source_branch\":\"speed\",\"target_branch\":\"main\"}}";
            new GitLabProcessor( engine, opened ).processPullRequest( opened );
            // The head moves to h1 at the host before the push event, so the push from b1 to h1 on
            // refs/heads/speed matches the open merge request 4.
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=h1&state=open&branch=speed", null );
            final String pushed = "{\"ref\":\"refs/heads/speed\",\"before\":\"b1\",\"after\":\"h1\"," + project + "}";
            // A new processor per payload, each built from the payload it then processes.
            new GitLabProcessor( engine, pushed ).processPush( pushed );

            // The relation is found by the saved system's id and the merge request number as text;
            // the first match is taken.
            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "4", null, null ).get( 0 ).getReview();
            // The expected text lists each changed path with its change kind, so added, modified
            // and deleted files are all shown to reach the review.
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", RemoteSystemTestSupport.files( review ) );
        }
        finally
        {
            // the systems of the next test's database are others
            RemoteSystemCache.restart();
            // Destroyed after the cache restart, in finally, so the host process ends even when an
            // assertion fails.
            server.destroy();
        }
    }

    /**
     * A review's end acts on its merge request as the settings say: the reviewers known to the
     * server take part in the new review and its state is the head's status; a conflict warns
     * before the merge; completed, it is merged with squash, cancelled, it is closed.
     */
    @Test
    void reviewEndMergesOrClosesItsMergeRequest() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            // This client sends the configured token as a bearer token, so it can read the host's
            // API paths that the processor writes to.
            final RemoteSystemHttpClient standIn = RemoteSystemHttpClient.bearer( "good-token" );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableGitLabIntegration( true );
            // The user bob exists before the events, so a reviewer named bob at the host can be
            // matched to a local user and assigned.
            engine.userCreate( "bob" ).save( true );
            // Settings for the review's end: SQUASH merge on completion, CLOSE on cancel, a
            // required status check on the head, and reviewers taken from the host.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.GITLAB ).repoURI( url[0] + "/acme/widgets" )
                .apiToken( "good-token" ).autoMerge( "SQUASH" ).autoClose( "CLOSE" ).statusCheckRequired( true ).assignReviewers( true ) );
            RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITLAB, "acme/widgets", config, engine, null, true );
            // Merge request 5 lists bob as reviewer; merge request 6 has mergeable_state dirty,
            // and the review made from it reports conflicts, as the assertion below checks.
            final Review completed = open( engine, url[0], 5, "&reviewers=bob" );
            final Review cancelled = open( engine, url[0], 6, "&mergeable_state=dirty" );
            assertEquals( "bob", completed.getUserAssignmentInfos().get( 0 ).user.getLogin() );
            // The project path is URL-encoded as acme%2Fwidgets, the form GitLab's API v4 takes in
            // place of a numeric project id; both reviews share head h1, so this one status list
            // serves both.
            final String statuses = url[0] + "/api/v4/projects/acme%2Fwidgets/repository/commits/h1/statuses";
            // Right after the opens, the first status on h1 is pending.
            assertEquals( "pending", standIn.get( statuses ).path( 0 ).path( "status" ).asText() );
            assertTrue( PullRequestProcessor.pullRequestInfo( cancelled, true ).hasConflicts() );

            // Each review's creator changes the phase; the merge, close and status changes checked
            // below follow from these two calls alone, with no further event sent.
            Workflow.changeReviewPhase( completed.getCreator(), completed, Phase.COMPLETED );
            Workflow.changeReviewPhase( cancelled.getCreator(), cancelled, Phase.CANCELLED );
            final String requests = url[0] + "/api/v4/projects/acme%2Fwidgets/merge_requests/";
            // Two reads of merge request 5, one for its state and one for its merge method, joined
            // with a space.
            assertEquals( "merged squash", standIn.get( requests + 5 ).path( "state" ).asText() + " " + standIn.get( requests + 5 ).path( "merge_method" ).asText() );
            assertEquals( "closed", standIn.get( requests + 6 ).path( "state" ).asText() );
            // After both phase changes the first status on h1 reads failed, where it read pending
            // before.
            assertEquals( "failed", standIn.get( statuses ).path( 0 ).path( "status" ).asText() );
        }
        finally
        {
            RemoteSystemCache.restart();
            server.destroy();
        }
    }

    /** The review that the "open" event of the stand-in's merge request with the number (head h1, the more parameters given) makes. */
    private static Review open( Engine engine, String url, int number, String more ) throws Exception
    {
        // Sets the host's merge request with head h1 on branch speed, with the extra query
        // parameters appended as given, then sends the matching open event.
        new RemoteSystemHttpClient( null ).send( "POST", url + "/_pulls?repo=acme/widgets&number=" + number + "&sha=h1&state=open&branch=speed" + more, null );
        final String opened = "{\"user\":{\"username\":\"octo\"},\"project\":{\"web_url\":\"" + url + "/acme/widgets\",\"git_http_url\":\"" + url
            + "/acme/widgets.git\",\"default_branch\":\"main\"},\"object_attributes\":{\"iid\":" + number + ",\"action\":\"open\",\"title\":\"Faster\","
            + "\"url\":\"" + url + "/acme/widgets/-/merge_requests/" + number + "\",\"source_branch\":\"speed\",\"target_branch\":\"main\"}}";
        new GitLabProcessor( engine, opened ).processPullRequest( opened );
        // Looked up by number alone, with no system id; the numbers differ across the calls within
        // a test, so the first match is this merge request's review.
        return engine.remoteSystemReviewRelationFind( 0, null, null, null, String.valueOf( number ), null, null ).get( 0 ).getReview();
    }
}
