package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemApiService;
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
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final RemoteSystemHttpClient standIn = new RemoteSystemHttpClient( null );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableGitLabIntegration( true );
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.GITLAB )
                .repoURI( url[0] + "/acme/widgets" ).apiToken( "good-token" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITLAB, "acme/widgets", config, engine, null, true );
            // as the admin page's Create has it, and as the webhook's background job has it: saved when the job is done
            RemoteSystemApiService.restartCache( engine );
            engine.setSaveImmediateMode( false );
            final String project = "\"project\":{\"web_url\":\"" + url[0] + "/acme/widgets\",\"git_http_url\":\"" + url[0]
                + "/acme/widgets.git\",\"default_branch\":\"main\"}";
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=b1&state=open&branch=speed", null );
            final String opened = "{\"user\":{\"username\":\"octo\"}," + project + ",\"object_attributes\":{\"iid\":4,\"action\":\"open\","
                + "\"title\":\"Faster\",\"url\":\"" + url[0] + "/acme/widgets/-/merge_requests/4\",\"source_branch\":\"speed\",\"target_branch\":\"main\"}}";
            new GitLabProcessor( engine, opened ).processPullRequest( opened );
            standIn.send( "POST", url[0] + "/_pulls?repo=acme/widgets&number=4&sha=h1&state=open&branch=speed", null );
            final String pushed = "{\"ref\":\"refs/heads/speed\",\"before\":\"b1\",\"after\":\"h1\"," + project + "}";
            new GitLabProcessor( engine, pushed ).processPush( pushed );

            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "4", null, null ).get( 0 ).getReview();
            final List<String> files = new ArrayList<String>();
            for ( Version version : review.getMostRecentVersions() )
                files.add( version.getFilePath() + " " + version.getChangeType() );
            files.sort( null );
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", files.toString() );
        }
        finally
        {
            // the systems of the next test's database are others
            RemoteSystemCache.restart();
            server.destroy();
        }
    }
}
