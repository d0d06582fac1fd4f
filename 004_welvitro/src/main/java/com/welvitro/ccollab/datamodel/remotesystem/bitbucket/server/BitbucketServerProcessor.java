package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;

/**
 * Turns the webhook events of a Bitbucket Server repository into reviews (see
 * PullRequestProcessor): pull requests into tracked branches, pushes to their branches, and
 * comments on them and on commits, read through Bitbucket Server's REST interface (1.0).
 */
public class BitbucketServerProcessor extends PullRequestProcessor
{
    private final JsonNode payload;

    /** The processor of the event (JSON as Bitbucket Server sends it). */
    public BitbucketServerProcessor( Engine engine, String json ) throws IOException
    {
        this( engine, new ObjectMapper().readTree( json ) );
    }

    private BitbucketServerProcessor( Engine engine, JsonNode payload )
    {
        super( engine, webUrl( payload.has( "pullRequest" ) ? payload.path( "pullRequest" ).path( "toRef" ).path( "repository" ) : payload.path( "repository" ) ) );
        this.payload = payload;
    }

    /** The repository's web address (https://host/projects/KEY/repos/slug), from its "self" link. */
    private static String webUrl( JsonNode repository )
    {
        return repository.path( "links" ).path( "self" ).path( 0 ).path( "href" ).asText().replaceFirst( "/browse/?$", "" );
    }

    /** New commits on a branch whose pushes are not ignored go into the reviews of the open pull requests from it. */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        for ( JsonNode change : payload.path( "changes" ) )
        {
            if ( !"BRANCH".equals( change.path( "ref" ).path( "type" ).asText() ) || "DELETE".equals( change.path( "type" ).asText() )
                 || isIgnored( change.path( "ref" ).path( "displayId" ).asText() ) )
                continue;
            for ( JsonNode pull : allPages( repositoryApiUrl() + "/pull-requests?state=OPEN&direction=OUTGOING&at="
                                            + RemoteSystemHttpClient.encode( change.path( "ref" ).path( "id" ).asText() ) ) )
            {
                RemoteSystemReviewRelation relation = findRelation( pull.path( "id" ).asText() );
                if ( relation != null )
                    addHeadCommit( pull, relation );
            }
        }
    }

    /** A new pull request into a tracked branch gets its review with the head commit. */
    public void processPullRequest( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        JsonNode pull = payload.path( "pullRequest" );
        RemoteSystemReviewRelation relation = findRelation( pull.path( "id" ).asText() );
        setStatus( relation, "open" );
        addHeadCommit( pull, relation );
    }

    /** A merged or declined pull request's link records "merged" or "closed". */
    public void processPullRequestClose( String json )
    {
        if ( remoteSystem == null )
            return;
        JsonNode pull = payload.path( "pullRequest" );
        setStatus( findRelation( pull.path( "id" ).asText() ), "MERGED".equals( pull.path( "state" ).asText() ) ? "merged" : "closed" );
    }

    /** A comment on a pull request goes to its review. */
    public void processPullRequestCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        RemoteSystemReviewRelation relation = findRelation( payload.path( "pullRequest" ).path( "id" ).asText() );
        if ( relation != null && relation.getReview() != null )
            addComment( relation.getReview(), author(), payload.path( "comment" ).path( "text" ).asText(), ReviewReopenTrigger.COMMENT );
    }

    /** A comment on a commit goes to the reviews that hold the commit. */
    public void processCommitCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        for ( Review review : reviewsWithCommit( payload.path( "commit" ).asText() ) )
            addComment( review, author(), payload.path( "comment" ).path( "text" ).asText(), ReviewReopenTrigger.COMMIT_COMMENT );
    }

    @Override
    protected byte[] content( String path, String commit ) throws RemoteSystemIntegrationException
    {
        StringBuilder url = new StringBuilder( repositoryApiUrl() ).append( "/raw" );
        for ( String segment : path.split( "/" ) )
            url.append( '/' ).append( RemoteSystemHttpClient.encode( segment ) );
        return client().getBytes( url.append( "?at=" ).append( RemoteSystemHttpClient.encode( commit ) ).toString() );
    }

    private String author()
    {
        return payload.path( "comment" ).path( "author" ).path( "name" ).asText();
    }

    /** The values of a listing that Bitbucket Server splits into pages (isLastPage, nextPageStart). */
    private List<JsonNode> allPages( String url ) throws RemoteSystemIntegrationException
    {
        List<JsonNode> values = new ArrayList<JsonNode>();
        String separator = url.contains( "?" ) ? "&" : "?";
        for ( int start = 0;; )
        {
            JsonNode page = client().get( url + separator + "start=" + start );
            page.path( "values" ).forEach( values::add );
            if ( page.path( "isLastPage" ).asBoolean( true ) )
                return values;
            start = page.path( "nextPageStart" ).asInt();
        }
    }

    /** The pull request's head commit into its review (see PullRequestProcessor.addCommit), when the target branch is tracked. */
    private void addHeadCommit( JsonNode pull, RemoteSystemReviewRelation relation ) throws RemoteSystemIntegrationException
    {
        String target = pull.path( "toRef" ).path( "displayId" ).asText();
        String defaultBranch = config().getBranch() == null || config().getBranch().trim().isEmpty()
            ? client().get( repositoryApiUrl() + "/default-branch" ).path( "displayId" ).asText() : null;
        if ( !isTracked( target, defaultBranch ) )
            return;
        String id = pull.path( "id" ).asText();
        User author = userOf( pull.path( "author" ).path( "user" ).path( "name" ).asText() );
        Review review = reviewOf( relation, id, pull.path( "title" ).asText(), pull.path( "links" ).path( "self" ).path( 0 ).path( "href" ).asText(), author );
        String head = client().get( repositoryApiUrl() + "/pull-requests/" + id ).path( "fromRef" ).path( "latestCommit" ).asText();
        if ( review == null || hasCommit( review, head ) )
            return;
        String changesUrl = repositoryApiUrl() + "/pull-requests/" + id + "/changes?limit=500";
        String base = client().get( changesUrl ).path( "fromHash" ).asText();
        List<FileChange> files = new ArrayList<FileChange>();
        for ( JsonNode change : allPages( changesUrl ) )
        {
            String type = change.path( "type" ).asText();
            files.add( new FileChange( change.path( "path" ).path( "toString" ).asText(), change.path( "srcPath" ).path( "toString" ).asText( null ),
                                       "ADD".equals( type ) || "COPY".equals( type ) ? ChangeType.ADDED
                                           : "DELETE".equals( type ) ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        }
        String cloneUrl = "";
        for ( JsonNode clone : pull.path( "toRef" ).path( "repository" ).path( "links" ).path( "clone" ) )
            if ( "http".equals( clone.path( "name" ).asText() ) )
                cloneUrl = clone.path( "href" ).asText();
        addCommit( review, relation == null, author, cloneUrl, base, head, "Pull request #" + id + ": " + pull.path( "title" ).asText(), files );
    }
}
