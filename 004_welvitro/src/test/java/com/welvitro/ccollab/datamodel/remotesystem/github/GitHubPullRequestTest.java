package com.welvitro.ccollab.datamodel.remotesystem.github;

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
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.jsonrpc.CommandContext;
import com.welvitro.ccollab.jsonrpc.JsonService;
import com.welvitro.ccollab.jsonrpc.impl.review.ReviewServiceImpl;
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
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableGitHubIntegration( true );
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.GITHUB )
                .repoURI( url[0] + "/acme/widgets" ).apiToken( "good-token" ).branch( "main" ) );
            final RemoteSystem system = RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB, "acme/widgets", config, engine, null, true );
            // as the webhook's background job has it: saved when the job is done
            engine.setSaveImmediateMode( false );
            final String event = "{\"action\":\"opened\",\"number\":1,\"pull_request\":{\"number\":1,\"title\":\"Faster\",\"user\":{\"login\":\"octo\"},"
                + "\"head\":{\"ref\":\"speed\",\"sha\":\"h1\"},\"base\":{\"ref\":\"main\",\"sha\":\"b1\"}},\"repository\":{\"full_name\":\"acme/widgets\","
                + "\"html_url\":\"" + url[0] + "/acme/widgets\",\"clone_url\":\"" + url[0] + "/acme/widgets.git\",\"default_branch\":\"main\"}}";
            new GitHubProcessor( engine, event ).processPullRequest( event );

            final Review review = engine.remoteSystemReviewRelationFind( 0, null, null, system.getId(), "1", null, null ).get( 0 ).getReview();
            final List<String> files = new ArrayList<String>();
            for ( Version version : review.getMostRecentVersions() )
                files.add( version.getFilePath() + " " + version.getChangeType() );
            files.sort( null );
            assertEquals( "[README.md MODIFIED, docs/old.txt DELETED, src/Speed.java ADDED]", files.toString() );
            final CommandContext context = new CommandContext( engine, null );
            context.setAuthenticatedUser( review.getCreator() );
            final ReviewServiceImpl service = new ReviewServiceImpl();
            service.setContext( context );
            final Object info = service.findReviewById( JsonService.MAPPER.readValue( "{\"reviewId\":" + review.getId() + "}", ReviewFindByIdRequest.class ) );
            assertEquals( engine.reviewTemplateGetDefault().getName(), JsonService.MAPPER.valueToTree( info ).path( "templateName" ).asText() );
        }
        finally
        {
            server.destroy();
        }
    }
}
