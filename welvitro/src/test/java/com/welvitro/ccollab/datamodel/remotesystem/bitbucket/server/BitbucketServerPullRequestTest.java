/*
 * Exercises the Bitbucket Server integration end to end against a repository host process started
 * for each test. Each test first tells the host, through its /_pulls address, what a pull request
 * looks like. It then builds the matching webhook payload as a JSON string and hands it to
 * BitbucketServerProcessor. The review this makes is found through the engine's remote-system
 * relation, and phase changes made through Workflow are checked by reading the host's pull-request
 * and build-status resources back. Each test has its own embedded database, so the finally blocks
 * restart the remote-system cache and destroy the host process.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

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

class BitbucketServerPullRequestTest
{
    /**
     * An opened pull request's event makes its review; a push to its branch adds the new head
     * commit with the files it changes against the base, read from the host (the stand-in).
     */
    @Test
    void pullRequestEventsMakeAndUpdateItsReview() throws Exception
    {
        // A one-element array lets startRepositoryHost hand back the address it chose; every
        // request, config and payload below is built from url[0].
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            // Built with null, this client is used only for the host's /_pulls setup calls; the
            // REST reads of the second test use a bearer client instead.
            final RemoteSystemHttpClient standIn = new RemoteSystemHttpClient( null );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableBitbucketIntegration( true );
            // The repository URI points at project ACME, repository widgets on the host; the
            // config is serialized to JSON because saveOrUpdate takes the configuration as a
            // string.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.BITBUCKET_SERVER )
                .repoURI( url[0] + "/projects/ACME/repos/widgets" ).userName( "bb-user" ).apiToken( "good-token" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.BITBUCKET_SERVER, "ACME/widgets", config, engine,
                                                                                   null, true );
            // as the webhook's background job has it: saved when the job is done
            engine.setSaveImmediateMode( false );
            // One repository object is shared by fromRef, toRef and the push event, so all of them
            // name the same project key, slug, browse link and clone URL.
            final String repository = "{\"slug\":\"widgets\",\"project\":{\"key\":\"ACME\"},\"links\":{\"self\":[{\"href\":\"" + url[0]
                + "/projects/ACME/repos/widgets/browse\"}],\"clone\":[{\"name\":\"http\",\"href\":\"" + url[0] + "/scm/acme/widgets.git\"}]}}";
            // The host must know pull request 4 with head b1 on branch speed before the opened
            // event arrives, so what the processor reads back agrees with the event's latestCommit
            // b1.
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=b1&state=open&branch=speed", null );
            final String opened = "{\"eventKey\":\"pr:opened\",\"pullRequest\":{\"id\":4,\"title\":\"Faster\",\"author\":{\"user\":{\"name\":\"octo\"}},"
                + "\"fromRef\":{\"id\":\"refs/heads/speed\",\"displayId\":\"speed\",\"latestCommit\":\"b1\",\"repository\":" + repository + "},"
                + "\"toRef\":{\"id\":\"refs/heads/main\",\"displayId\":\"main\",\"repository\":" + repository + "}}}";
            new BitbucketServerProcessor( engine, opened ).processPullRequest( opened );
            // The head moves to h1 on the host before the push, matching the change fromHash b1 to
            // toHash h1 in the refs_changed payload.
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=h1&state=open&branch=speed", null );
            final String pushed = "{\"eventKey\":\"repo:refs_changed\",\"repository\":" + repository + ",\"changes\":[{\"ref\":{\"id\":\"refs/heads/speed\","
                + "\"displayId\":\"speed\",\"type\":\"BRANCH\"},\"fromHash\":\"b1\",\"toHash\":\"h1\",\"type\":\"UPDATE\"}]}";
            // A new processor is built for each payload and given that same payload again to
            // process.
            new BitbucketServerProcessor( engine, pushed ).processPush( pushed );

            // The relation is looked up by this system's id and the pull request number as text,
            // "4"; get(0) takes the first match.
            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "4", null, null ).get( 0 ).getReview();
            // files() flattens the review's files into one string, so both the paths and their
            // change kinds for the new head h1 must match exactly.
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", RemoteSystemTestSupport.files( review ) );
        }
        finally
        {
            // the systems of the next test's database are others
            RemoteSystemCache.restart();
            server.destroy();
        }
    }

    /**
     * A review's end acts on its pull request as the settings say: the reviewers known to the
     * server take part in the new review and its state is the head's build status; a conflict
     * warns before the merge; completed, it is merged, rejected, it is declined.
     */
    @Test
    void reviewEndMergesOrDeclinesItsPullRequest() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            // The bearer client carries the same token as the config and reads the host's REST
            // resources after the processor has written to them.
            final RemoteSystemHttpClient standIn = RemoteSystemHttpClient.bearer( "good-token" );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableBitbucketIntegration( true );
            // bob must exist before the pull requests open: with assignReviewers only reviewers
            // the server knows join the review, and pull request 5 names bob.
            engine.userCreate( "bob" ).save( true );
            // Merging on completion, declining on rejection, the status check and reviewer
            // assignment are all switched on in this one config.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.BITBUCKET_SERVER )
                .repoURI( url[0] + "/projects/ACME/repos/widgets" ).userName( "bb-user" ).apiToken( "good-token" ).autoMerge( "MERGE" ).autoClose( "DECLINE" )
                .statusCheckRequired( true ).assignReviewers( true ) );
            RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.BITBUCKET_SERVER, "ACME/widgets", config, engine, null, true );
            // Pull request 5 gets bob as reviewer and pull request 6 a dirty mergeable state;
            // open() appends the extra text to its /_pulls query.
            final Review completed = open( engine, url[0], 5, "&reviewers=bob" );
            final Review rejected = open( engine, url[0], 6, "&mergeable_state=dirty" );
            assertEquals( "bob", completed.getUserAssignmentInfos().get( 0 ).user.getLogin() );
            // open() always uses head h1, so both reviews share this one build-status resource;
            // values[0] is the state read back.
            final String statuses = url[0] + "/rest/build-status/1.0/commits/h1";
            assertEquals( "INPROGRESS", standIn.get( statuses ).path( "values" ).path( 0 ).path( "state" ).asText() );
            // The dirty mergeable state given to pull request 6 shows up as a conflict in its
            // pull-request info before any merge is tried.
            assertTrue( PullRequestProcessor.pullRequestInfo( rejected, true ).hasConflicts() );

            Workflow.changeReviewPhase( completed.getCreator(), completed, Phase.COMPLETED );
            Workflow.changeReviewPhase( rejected.getCreator(), rejected, Phase.REJECTED );
            final String pulls = url[0] + "/rest/api/1.0/projects/ACME/repos/widgets/pull-requests/";
            // Both states are joined into one string so a single assertion shows both outcomes: 5
            // merged, 6 declined.
            assertEquals( "MERGED DECLINED", standIn.get( pulls + 5 ).path( "state" ).asText() + " " + standIn.get( pulls + 6 ).path( "state" ).asText() );
            // The rejected review changed phase last, and the status it left on the shared head h1
            // is the one read back as FAILED.
            assertEquals( "FAILED", standIn.get( statuses ).path( "values" ).path( 0 ).path( "state" ).asText() );
        }
        finally
        {
            // The cache is restarted for the same reason as in the first test, before the host
            // goes away.
            RemoteSystemCache.restart();
            server.destroy();
        }
    }

    /** The review that the "pr:opened" event of the stand-in's pull request with the number (head h1, the more parameters given) makes. */
    private static Review open( Engine engine, String url, int number, String more ) throws Exception
    {
        // The extra parameters must begin with "&" because they are appended directly to the
        // query; the head is always h1 on branch speed.
        new RemoteSystemHttpClient( null ).send( "POST", url + "/_pulls?repo=acme/widgets&number=" + number + "&sha=h1&state=open&branch=speed" + more, null );
        final String repository = "{\"slug\":\"widgets\",\"project\":{\"key\":\"ACME\"},\"links\":{\"self\":[{\"href\":\"" + url
            + "/projects/ACME/repos/widgets/browse\"}],\"clone\":[{\"name\":\"http\",\"href\":\"" + url + "/scm/acme/widgets.git\"}]}}";
        final String opened = "{\"eventKey\":\"pr:opened\",\"pullRequest\":{\"id\":" + number + ",\"title\":\"Faster\",\"author\":{\"user\":{\"name\":\"octo\"}},"
            + "\"fromRef\":{\"id\":\"refs/heads/speed\",\"displayId\":\"speed\",\"latestCommit\":\"h1\",\"repository\":" + repository + "},"
            + "\"toRef\":{\"id\":\"refs/heads/main\",\"displayId\":\"main\",\"repository\":" + repository + "}}}";
        new BitbucketServerProcessor( engine, opened ).processPullRequest( opened );
        // The lookup passes no system id, only the number as text, and takes the first relation
        // found.
        return engine.remoteSystemReviewRelationFind( 0, null, null, null, String.valueOf( number ), null, null ).get( 0 ).getReview();
    }
}
