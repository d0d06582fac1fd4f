package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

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
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;

/**
 * Turns the service hook events of an Azure DevOps Git repository into reviews (see
 * PullRequestProcessor): pull requests into tracked branches, pushes to their branches, and
 * comments on them, read through Azure DevOps' REST interface.
 */
public class AzureGitProcessor extends PullRequestProcessor
{
    private static final String HEADS = "refs/heads/";

    private final JsonNode resource;

    /** The processor of the event (JSON as Azure DevOps sends it). */
    public AzureGitProcessor( Engine engine, String json ) throws IOException
    {
        this( engine, new ObjectMapper().readTree( json ).path( "resource" ) );
    }

    private AzureGitProcessor( Engine engine, JsonNode resource )
    {
        super( engine, webUrl( resource ) );
        this.resource = resource;
    }

    /** The repository's web address. */
    private static String webUrl( JsonNode resource )
    {
        return AzureGitUrlUtil.withoutUser( repository( resource ).path( "remoteUrl" ).asText() );
    }

    /** The repository of the event's resource (a push, a pull request, or a comment's pull request). */
    private static JsonNode repository( JsonNode resource )
    {
        return resource.has( "repository" ) ? resource.path( "repository" ) : resource.path( "pullRequest" ).path( "repository" );
    }

    /** New commits on a branch whose pushes are not ignored go into the reviews of the open pull requests from it. */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        for ( JsonNode update : resource.path( "refUpdates" ) )
        {
            String ref = update.path( "name" ).asText();
            if ( !ref.startsWith( HEADS ) || update.path( "newObjectId" ).asText().matches( "0+" ) || isIgnored( ref.substring( HEADS.length() ) ) )
                continue;
            for ( JsonNode pull : client().get( repositoryApiUrl() + "/pullrequests?searchCriteria.status=active&searchCriteria.sourceRefName="
                                                + RemoteSystemHttpClient.encode( ref ) + "&" + AzureGitEasyAddHelper.API_VERSION ).path( "value" ) )
            {
                RemoteSystemReviewRelation relation = findRelation( pull.path( "pullRequestId" ).asText() );
                if ( relation != null )
                    addHeadCommit( pull, relation );
            }
        }
    }

    /** A new pull request into a tracked branch gets its review with the head commit. */
    public void processPullRequestCreate( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem != null )
            addHeadCommit( resource, findRelation( resource.path( "pullRequestId" ).asText() ) );
    }

    /** A pull request updated from a branch whose pushes are not ignored has its review take the head commit. */
    public void processPullRequestUpdate( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem != null && !isIgnored( resource.path( "sourceRefName" ).asText().replaceFirst( "^" + HEADS, "" ) ) )
            addHeadCommit( resource, findRelation( resource.path( "pullRequestId" ).asText() ) );
    }

    /** A completed or abandoned pull request's link records "merged" or "closed". */
    public void processPullRequestClose( String json )
    {
        if ( remoteSystem != null )
            setStatus( findRelation( resource.path( "pullRequestId" ).asText() ), "completed".equals( resource.path( "status" ).asText() ) ? "merged" : "closed" );
    }

    /** A reactivated pull request's link is open again, and its review takes the head commit. */
    public void processPullRequestReopen( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        RemoteSystemReviewRelation relation = findRelation( resource.path( "pullRequestId" ).asText() );
        setStatus( relation, "open" );
        addHeadCommit( resource, relation );
    }

    /** A comment on a pull request goes to its review. */
    public void processPullRequestCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        RemoteSystemReviewRelation relation = findRelation( resource.path( "pullRequest" ).path( "pullRequestId" ).asText() );
        JsonNode comment = resource.path( "comment" );
        if ( relation != null && relation.getReview() != null )
            addComment( relation.getReview(), comment.path( "author" ).path( "uniqueName" ).asText(), comment.path( "content" ).asText(),
                        ReviewReopenTrigger.COMMENT );
    }

    @Override
    protected byte[] content( String path, String commit ) throws RemoteSystemIntegrationException
    {
        return client().getBytes( repositoryApiUrl() + "/items?path=" + RemoteSystemHttpClient.encode( "/" + path ) + "&versionDescriptor.versionType=commit"
                                  + "&versionDescriptor.version=" + RemoteSystemHttpClient.encode( commit ) + "&$format=octetStream&"
                                  + AzureGitEasyAddHelper.API_VERSION );
    }

    /**
     * The pull request's head commit (that of its last iteration) into its review (see
     * PullRequestProcessor.addCommit), when the target branch is tracked; the files are those
     * the pull request changes against the common commit.
     */
    private void addHeadCommit( JsonNode pull, RemoteSystemReviewRelation relation ) throws RemoteSystemIntegrationException
    {
        String defaultBranch = repository( resource ).path( "defaultBranch" ).asText().replaceFirst( "^" + HEADS, "" );
        if ( !isTracked( pull.path( "targetRefName" ).asText().replaceFirst( "^" + HEADS, "" ), defaultBranch ) )
            return;
        String id = pull.path( "pullRequestId" ).asText();
        User author = userOf( pull.path( "createdBy" ).path( "uniqueName" ).asText() );
        String url = webUrl( resource ) + "/pullrequest/" + id;
        Review review = reviewOf( relation, id, pull.path( "title" ).asText(), url, author );
        if ( review == null )
            return;
        String pullUrl = repositoryApiUrl() + "/pullRequests/" + id + "/iterations";
        JsonNode iterations = client().get( pullUrl + "?" + AzureGitEasyAddHelper.API_VERSION ).path( "value" );
        if ( iterations.size() == 0 )
            return;
        JsonNode iteration = iterations.path( iterations.size() - 1 );
        String head = iteration.path( "sourceRefCommit" ).path( "commitId" ).asText();
        if ( hasCommit( review, head ) )
            return;
        List<FileChange> files = new ArrayList<FileChange>();
        for ( JsonNode change : client().get( pullUrl + "/" + iteration.path( "id" ).asText() + "/changes?$compareTo=0&$top=2000&"
                                              + AzureGitEasyAddHelper.API_VERSION ).path( "changeEntries" ) )
        {
            if ( change.path( "item" ).path( "isFolder" ).asBoolean() )
                continue;
            String type = change.path( "changeType" ).asText();
            files.add( new FileChange( change.path( "item" ).path( "path" ).asText().replaceFirst( "^/", "" ),
                                       change.has( "originalPath" ) ? change.path( "originalPath" ).asText().replaceFirst( "^/", "" ) : null,
                                       type.contains( "add" ) ? ChangeType.ADDED : type.contains( "delete" ) ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        }
        addCommit( review, relation == null, author, webUrl( resource ),
                   iteration.path( "commonRefCommit" ).path( "commitId" ).asText(), head, "Pull request " + id + ": " + pull.path( "title" ).asText(), files );
    }
}
