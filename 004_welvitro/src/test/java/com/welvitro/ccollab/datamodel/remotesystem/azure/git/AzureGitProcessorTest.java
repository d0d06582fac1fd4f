package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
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
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableAzureGitIntegration( true );
            final String web = url[0] + "/acme/acme/_git/widgets";
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.AZURE_GIT )
                .repoURI( web ).apiToken( "good-token" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.AZURE_GIT, "acme/widgets", config, engine, null, true );
            engine.setSaveImmediateMode( false );
            final RemoteSystemHttpClient standIn = new RemoteSystemHttpClient( null );
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=h1&state=open", null );
            final String repository = "\"repository\":{\"name\":\"widgets\",\"remoteUrl\":\"" + web + "\",\"defaultBranch\":\"refs/heads/main\"}";
            final String event = "{\"eventType\":\"git.pullrequest.created\",\"resource\":{\"pullRequestId\":4,\"title\":\"Faster\",\"status\":\"active\","
                + "\"sourceRefName\":\"refs/heads/speed\",\"targetRefName\":\"refs/heads/main\",\"createdBy\":{\"uniqueName\":\"octo\"}," + repository + "}}";
            new AzureGitProcessor( engine, event ).processPullRequestCreate( event );

            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "4", null, null ).get( 0 ).getReview();
            final List<String> files = new ArrayList<String>();
            for ( Version version : review.getMostRecentVersions() )
                files.add( version.getFilePath() + " " + version.getChangeType() );
            files.sort( null );
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", files.toString() );

            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=h2&state=open", null );
            final String push = "{\"eventType\":\"git.push\",\"resource\":{\"refUpdates\":[{\"name\":\"refs/heads/speed\",\"newObjectId\":\"h2\"}]," + repository + "}}";
            new AzureGitProcessor( engine, push ).processPush( push );
            final List<String> commits = new ArrayList<String>();
            for ( Changelist changelist : review.getChangelists() )
                commits.add( changelist.getScmIdentifier() );
            assertEquals( "[h1, h2]", commits.toString() );
        }
        finally
        {
            server.destroy();
        }
    }
}
