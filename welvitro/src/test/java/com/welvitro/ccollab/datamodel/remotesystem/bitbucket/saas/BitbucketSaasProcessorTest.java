/*
 * End-to-end tests of the Bitbucket Cloud pull-request integration, run against the local
 * repository-host program. Each test starts the host, points the API base system property at the
 * host's /2.0 path, saves a Bitbucket remote system with a user name and token, registers pull
 * requests through the host's _pulls endpoint, and feeds BitbucketSaasProcessor the webhook JSON.
 * The first test follows one pull request from creation to a push. The second ends two reviews and
 * reads the resulting pull-request and commit-status state back from the host. The property is
 * cleared and the host destroyed in finally, and the second test restarts RemoteSystemCache on
 * both sides.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service.BitbucketSaasEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;

class BitbucketSaasProcessorTest
{
    /**
     * A created pull request's event makes its review with the files it changes, read from
     * Bitbucket Cloud (the stand-in, at the address the system property gives); a push to its
     * branch adds the new head commit.
     */
    @Test
    void pullRequestMakesItsReviewAndPushUpdatesIt() throws Exception
    {
        // A one-slot array, so that startRepositoryHost can hand back the URL through url[0].
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        // The Bitbucket Cloud API base is read from this system property. It is set before the try
        // and cleared in finally, so later tests see no leftover value.
        System.setProperty( BitbucketSaasEasyAddHelper.API_URL_PROPERTY, url[0] + "/2.0" );
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            // The Bitbucket integration switch is turned on before the system is saved and before
            // any event is processed.
            engine.getSystemGlobals().setEnableBitbucketIntegration( true );
            // Bitbucket settings carry a user name next to the token.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.BITBUCKET )
                .repoURI( url[0] + "/team/widgets" ).userName( "bb-user" ).apiToken( "good-token" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.BITBUCKET, "team/widgets", config, engine, null, true );
            // Save-immediate is turned off only after the remote system is saved, so the
            // processing below runs with it off.
            engine.setSaveImmediateMode( false );
            final RemoteSystemHttpClient standIn = new RemoteSystemHttpClient( null );
            // Pull request 1 is registered on the host, open with head h1, before its event
            // arrives, because its files are read from the host.
            standIn.send( "POST", url[0] + "/_pulls?repo=team/widgets&number=1&sha=h1&state=open", null );
            // The event's repository is given by full_name and its html link, which repeats the
            // configured repository URL.
            final String repository = "\"repository\":{\"full_name\":\"team/widgets\",\"links\":{\"html\":{\"href\":\"" + url[0] + "/team/widgets\"}}}";
            // Unlike the Azure payload, this JSON has no event-type field, so the method that is
            // called decides how the event is handled.
            final String event = "{\"pullrequest\":{\"id\":1,\"title\":\"Faster\",\"state\":\"OPEN\",\"author\":{\"nickname\":\"octo\"},"
                + "\"source\":{\"branch\":{\"name\":\"speed\"},\"commit\":{\"hash\":\"h1\"}},\"destination\":{\"branch\":{\"name\":\"main\"}}}," + repository + "}";
            new BitbucketSaasProcessor( engine, event ).processPullRequestCreate( event );

            // The review is found through its link, using the system's id and the pull request
            // number as text.
            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "1", null, null ).get( 0 ).getReview();
            // All three change kinds appear, each file paired with its change type, in the sorted
            // order that files() gives.
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", RemoteSystemTestSupport.files( review ) );

            // The host's head moves to h2 first, because the push event below names only the
            // branch and carries no commit hash.
            standIn.send( "POST", url[0] + "/_pulls?repo=team/widgets&number=1&sha=h2&state=open", null );
            final String push = "{\"push\":{\"changes\":[{\"new\":{\"type\":\"branch\",\"name\":\"speed\"}}]}," + repository + "}";
            // The same JSON goes to the constructor and to the method, and each event gets a new
            // processor.
            new BitbucketSaasProcessor( engine, push ).processPush( push );
            final List<String> commits = new ArrayList<String>();
            for ( Changelist changelist : review.getChangelists() )
                commits.add( changelist.getScmIdentifier() );
            // The review keeps h1 and gains h2, in that order.
            assertEquals( "[h1, h2]", commits.toString() );
        }
        finally
        {
            System.clearProperty( BitbucketSaasEasyAddHelper.API_URL_PROPERTY );
            server.destroy();
        }
    }

    /**
     * A review's end acts on its pull request as the settings say: the reviewers known to the
     * server take part in the new review and its state is the head's build status; a conflict
     * warns before the merge; completed, it is merged by squash, cancelled, it is declined.
     */
    @Test
    void reviewEndMergesOrDeclinesItsPullRequest() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        System.setProperty( BitbucketSaasEasyAddHelper.API_URL_PROPERTY, url[0] + "/2.0" );
        try
        {
            // This client reads the host's state using basic authentication with the configured
            // user name and token.
            final RemoteSystemHttpClient standIn = RemoteSystemHttpClient.basic( "bb-user", "good-token" );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableBitbucketIntegration( true );
            engine.userCreate( "bob" ).save( true );
            // With these settings a completed review is squash-merged and a closed one declined,
            // build statuses are required and reviewers are assigned; no work items are involved.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.BITBUCKET ).repoURI( url[0] + "/team/widgets" )
                .userName( "bb-user" ).apiToken( "good-token" ).autoMerge( "SQUASH" ).autoClose( "DECLINE" ).statusCheckRequired( true ).assignReviewers( true ) );
            RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.BITBUCKET, "team/widgets", config, engine, null, true );
            // Cached settings are cleared after saving, so lookups see this test's configuration.
            RemoteSystemCache.restart();
            // Pull request 5 carries a reviewer on the host. Pull request 6 has a dirty mergeable
            // state, which the host reports as a conflict.
            final Review completed = open( engine, url[0], 5, "&reviewers=bob" );
            final Review cancelled = open( engine, url[0], 6, "&mergeable_state=dirty" );
            // The host's reviewer matches the user created above, so that user is the review's
            // first assignment.
            assertEquals( "bob", completed.getUserAssignmentInfos().get( 0 ).user.getLogin() );
            // Bitbucket keeps build statuses per commit under the repository's commit path, in a
            // values array.
            final String statuses = url[0] + "/2.0/repositories/team/widgets/commit/h1/statuses";
            // A required status check leaves an in-progress build status on head h1 while the
            // review is open.
            assertEquals( "INPROGRESS", standIn.get( statuses ).path( "values" ).path( 0 ).path( "state" ).asText() );
            // The dirty pull request shows conflicts before any merge is attempted.
            assertTrue( PullRequestProcessor.pullRequestInfo( cancelled, true ).hasConflicts() );

            Workflow.changeReviewPhase( completed.getCreator(), completed, Phase.COMPLETED );
            // This test ends the second review by cancelling it, where the Azure test rejects it;
            // both end with the pull request closed unmerged, here as DECLINED.
            Workflow.changeReviewPhase( cancelled.getCreator(), cancelled, Phase.CANCELLED );
            final String pulls = url[0] + "/2.0/repositories/team/widgets/pullrequests/";
            // One string joins pull request 5's state and merge method with pull request 6's
            // state.
            assertEquals( "MERGED squash DECLINED", standIn.get( pulls + 5 ).path( "state" ).asText() + " " + standIn.get( pulls + 5 ).path( "merge_method" ).asText()
                + " " + standIn.get( pulls + 6 ).path( "state" ).asText() );
            // After both reviews end, the build status read back for h1 is FAILED.
            assertEquals( "FAILED", standIn.get( statuses ).path( "values" ).path( 0 ).path( "state" ).asText() );
        }
        finally
        {
            // The property is cleared before the host is destroyed, so it is gone even if
            // destroying the host throws.
            System.clearProperty( BitbucketSaasEasyAddHelper.API_URL_PROPERTY );
            // The cache is restarted again, so this test's settings are not seen by later tests.
            RemoteSystemCache.restart();
            server.destroy();
        }
    }

    /** The review that the created event of the stand-in's pull request with the number (head h1, the more parameters given) makes. */
    private static Review open( Engine engine, String url, int number, String more ) throws Exception
    {
        // This registers an open pull request with head h1; any extra query parameters must begin
        // with "&".
        new RemoteSystemHttpClient( null ).send( "POST", url + "/_pulls?repo=team/widgets&number=" + number + "&sha=h1&state=open" + more, null );
        final String event = "{\"pullrequest\":{\"id\":" + number + ",\"title\":\"Faster\",\"state\":\"OPEN\",\"author\":{\"nickname\":\"octo\"},"
            + "\"source\":{\"branch\":{\"name\":\"speed\"},\"commit\":{\"hash\":\"h1\"}},\"destination\":{\"branch\":{\"name\":\"main\"}}},"
            + "\"repository\":{\"full_name\":\"team/widgets\",\"links\":{\"html\":{\"href\":\"" + url + "/team/widgets\"}}}}";
        new BitbucketSaasProcessor( engine, event ).processPullRequestCreate( event );
        // The link is found by number alone, with no system id, so the numbers must differ within
        // a test.
        return engine.remoteSystemReviewRelationFind( 0, null, null, null, String.valueOf( number ), null, null ).get( 0 ).getReview();
    }
}
