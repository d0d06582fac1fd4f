/*
 * End-to-end tests of the Azure DevOps pull-request integration, run against the local
 * repository-host program. Each test starts the host, saves an Azure Git remote system whose
 * repository URL points at it, registers pull requests through the host's _pulls endpoint, and
 * feeds AzureGitProcessor the service-hook JSON for each step. The first test follows one pull
 * request from creation to a later push. The second ends two reviews and reads back from the host
 * what the processor wrote. The host is destroyed in finally, and the second test also restarts
 * RemoteSystemCache before and after so cached settings do not carry over.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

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
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;

class AzureGitProcessorTest
{
    /**
     * A created pull request's service hook event makes its review with the files its last
     * iteration changes, read from Azure DevOps (the stand-in); a push to its branch adds the
     * new head commit.
     */
    @Test
    void pullRequestMakesItsReviewAndPushUpdatesIt() throws Exception
    {
        // A one-slot array, so that startRepositoryHost can hand back the URL through url[0].
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        // The try starts right after launch, so the host is destroyed whatever fails below.
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            // The Azure Git integration switch is turned on before the system is saved and before
            // any event is processed.
            engine.getSystemGlobals().setEnableAzureGitIntegration( true );
            // The repository URL follows the organization/project/_git/repository form under the
            // host's address. The event's remoteUrl repeats this exact string.
            final String web = url[0] + "/acme/acme/_git/widgets";
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.AZURE_GIT )
                .repoURI( web ).apiToken( "good-token" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.AZURE_GIT, "acme/widgets", config, engine, null, true );
            // Save-immediate is turned off only after the remote system is saved, so the
            // processing below runs with it off.
            engine.setSaveImmediateMode( false );
            final RemoteSystemHttpClient standIn = new RemoteSystemHttpClient( null );
            // Pull request 4 is registered on the host, open with head h1, before its event
            // arrives, because its files are read from the host.
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=h1&state=open", null );
            final String repository = "\"repository\":{\"name\":\"widgets\",\"remoteUrl\":\"" + web + "\",\"defaultBranch\":\"refs/heads/main\"}";
            final String event = "{\"eventType\":\"git.pullrequest.created\",\"resource\":{\"pullRequestId\":4,\"title\":\"Faster\",\"status\":\"active\","
                + "\"sourceRefName\":\"refs/heads/speed\",\"targetRefName\":\"refs/heads/main\",\"createdBy\":{\"uniqueName\":\"octo\"}," + repository + "}}";
            // The same JSON goes to the constructor and to the method, and each event gets a new
            // processor.
            new AzureGitProcessor( engine, event ).processPullRequestCreate( event );

            // The review is found through its link, using the system's id and the pull request
            // number as text.
            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "4", null, null ).get( 0 ).getReview();
            // All three change kinds appear, each file paired with its change type, in the sorted
            // order that files() gives.
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", RemoteSystemTestSupport.files( review ) );

            // The host's head moves from h1 to h2 before the push event, which names only the
            // branch ref and the new object id.
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=h2&state=open", null );
            final String push = "{\"eventType\":\"git.push\",\"resource\":{\"refUpdates\":[{\"name\":\"refs/heads/speed\",\"newObjectId\":\"h2\"}]," + repository + "}}";
            new AzureGitProcessor( engine, push ).processPush( push );
            final List<String> commits = new ArrayList<String>();
            for ( Changelist changelist : review.getChangelists() )
                commits.add( changelist.getScmIdentifier() );
            // The review keeps the first commit and gains the pushed one, in that order.
            assertEquals( "[h1, h2]", commits.toString() );
        }
        finally
        {
            server.destroy();
        }
    }

    /**
     * A review's end acts on its pull request as the settings say: the reviewers known to the
     * server take part in the new review and its state is the head's status; a conflict warns
     * before the merge; completed, it is completed by squash with its work item closed, rejected,
     * it is abandoned.
     */
    @Test
    void reviewEndCompletesOrAbandonsItsPullRequest() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            // This client reads the host's state using basic authentication with an empty user
            // name and the same token the settings hold.
            final RemoteSystemHttpClient standIn = RemoteSystemHttpClient.basic( "", "good-token" );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableAzureGitIntegration( true );
            engine.userCreate( "bob" ).save( true );
            // With these settings a completed review is squash-merged and a closed one abandoned,
            // commit statuses are required, reviewers are assigned and work items are closed.
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.AZURE_GIT )
                .repoURI( url[0] + "/acme/acme/_git/widgets" ).apiToken( "good-token" ).autoMerge( "SQUASH" ).autoClose( "ABANDON" ).statusCheckRequired( true )
                .assignReviewers( true ).closeWorkItems( true ) );
            RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.AZURE_GIT, "acme/widgets", config, engine, null, true );
            // Cached settings are cleared after saving, so lookups see this test's configuration.
            RemoteSystemCache.restart();
            // Pull request 5 carries a reviewer on the host. Pull request 6 has a dirty mergeable
            // state, which the host reports as a conflict.
            final Review completed = open( engine, url[0], 5, "&reviewers=bob" );
            final Review rejected = open( engine, url[0], 6, "&mergeable_state=dirty" );
            // The host's reviewer matches the user created above, so that user is the review's
            // first assignment.
            assertEquals( "bob", completed.getUserAssignmentInfos().get( 0 ).user.getLogin() );
            final String repository = url[0] + "/acme/acme/_apis/git/repositories/widgets/";
            // Because a status check is required, the new review leaves a pending status on head
            // h1.
            assertEquals( "pending", standIn.get( repository + "commits/h1/statuses" ).path( "value" ).path( 0 ).path( "state" ).asText() );
            // The dirty pull request shows conflicts before any merge is attempted.
            assertTrue( PullRequestProcessor.pullRequestInfo( rejected, true ).hasConflicts() );

            // Phase changes go through Workflow, and each one triggers the pull-request action its
            // settings choose.
            Workflow.changeReviewPhase( completed.getCreator(), completed, Phase.COMPLETED );
            Workflow.changeReviewPhase( rejected.getCreator(), rejected, Phase.REJECTED );
            // One string joins the completed pull request's status and merge strategy with the
            // rejected one's status.
            assertEquals( "completed squash abandoned", standIn.get( repository + "pullrequests/5" ).path( "status" ).asText() + " "
                + standIn.get( repository + "pullrequests/5" ).path( "completionOptions" ).path( "mergeStrategy" ).asText() + " "
                + standIn.get( repository + "pullrequests/6" ).path( "status" ).asText() );
            // With closeWorkItems on, the work item the host links to the pull request ends in the
            // Closed state.
            assertEquals( "Closed", standIn.get( url[0] + "/acme/_apis/wit/workitems/12" ).path( "fields" ).path( "System.State" ).asText() );
            // After both reviews end, the status read back for h1 is failed.
            assertEquals( "failed", standIn.get( repository + "commits/h1/statuses" ).path( "value" ).path( 0 ).path( "state" ).asText() );
        }
        finally
        {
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
        new RemoteSystemHttpClient( null ).send( "POST", url + "/_pulls?repo=acme/widgets&number=" + number + "&sha=h1&state=open" + more, null );
        final String event = "{\"eventType\":\"git.pullrequest.created\",\"resource\":{\"pullRequestId\":" + number + ",\"title\":\"Faster\",\"status\":\"active\","
            + "\"sourceRefName\":\"refs/heads/speed\",\"targetRefName\":\"refs/heads/main\",\"createdBy\":{\"uniqueName\":\"octo\"},\"repository\":{\"name\":"
            + "\"widgets\",\"remoteUrl\":\"" + url + "/acme/acme/_git/widgets\",\"defaultBranch\":\"refs/heads/main\"}}}";
        new AzureGitProcessor( engine, event ).processPullRequestCreate( event );
        // The link is found by number alone, with no system id, so the numbers must differ within
        // a test.
        return engine.remoteSystemReviewRelationFind( 0, null, null, null, String.valueOf( number ), null, null ).get( 0 ).getReview();
    }
}
