package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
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
import com.welvitro.util.Strings;

/**
 * Turns the webhook events of a GitLab project into reviews (see PullRequestProcessor): merge
 * requests into tracked branches, pushes to their branches, and comments ("notes") on them and on
 * their commits, read through GitLab's REST interface.
 */
public class GitLabProcessor extends PullRequestProcessor
{
    private final JsonNode payload;

    /** The processor of the event (JSON as GitLab sends it). */
    public GitLabProcessor( Engine engine, String json ) throws IOException
    {
        this( engine, new ObjectMapper().readTree( json ) );
    }

    private GitLabProcessor( Engine engine, JsonNode payload )
    {
        super( engine, payload.path( "project" ).path( "web_url" ).asText() );
        this.payload = payload;
    }

    /**
     * Whether the token header is the webhook secret. Without a secret in the settings GitLab sends
     * none, and any event is taken; so is one of a project without a remote system, which is
     * dropped anyway.
     */
    public boolean isSecure( String token )
    {
        if ( remoteSystem == null || Strings.isNullOrEmpty( config().getSecretToken() ) )
            return true;
        return token != null && MessageDigest.isEqual( config().getSecretToken().getBytes( StandardCharsets.UTF_8 ), token.getBytes( StandardCharsets.UTF_8 ) );
    }

    /** New commits on a branch whose pushes are not ignored go into the reviews of the open merge requests from it. */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        String ref = payload.path( "ref" ).asText();
        if ( remoteSystem == null || !ref.startsWith( "refs/heads/" ) || payload.path( "after" ).asText().matches( "0+" ) )
            return;
        String branch = ref.substring( "refs/heads/".length() );
        if ( isIgnored( branch ) )
            return;
        for ( JsonNode request : client().getAllPages( repositoryApiUrl() + "/merge_requests?state=opened&per_page=100&source_branch="
                                                       + RemoteSystemHttpClient.encode( branch ) ) )
        {
            RemoteSystemReviewRelation relation = findRelation( request.path( "iid" ).asText() );
            if ( relation != null )
                addHeadCommit( request.path( "iid" ).asText(), request.path( "title" ).asText(), request.path( "web_url" ).asText(),
                               request.path( "author" ).path( "username" ).asText(), request.path( "target_branch" ).asText(), relation );
        }
    }

    /**
     * A merge request into a tracked branch that is opened or reopened, or that gets new commits
     * from a branch whose pushes are not ignored, has its review (made on the first event) take
     * the head commit. A closed or merged one's link records it.
     */
    public void processPullRequest( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        JsonNode request = payload.path( "object_attributes" );
        String action = request.path( "action" ).asText();
        String iid = request.path( "iid" ).asText();
        RemoteSystemReviewRelation relation = findRelation( iid );
        if ( "close".equals( action ) || "merge".equals( action ) )
            setStatus( relation, "merge".equals( action ) ? "merged" : "closed" );
        else if ( "open".equals( action ) || "reopen".equals( action )
                  || ( "update".equals( action ) && request.has( "oldrev" ) && !isIgnored( request.path( "source_branch" ).asText() ) ) )
        {
            setStatus( relation, "open" );
            addHeadCommit( iid, request.path( "title" ).asText(), request.path( "url" ).asText(), payload.path( "user" ).path( "username" ).asText(),
                           request.path( "target_branch" ).asText(), relation );
        }
    }

    /** A comment on a merge request goes to its review; one on a commit to the reviews that hold the commit. */
    public void processCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        JsonNode note = payload.path( "object_attributes" );
        String user = payload.path( "user" ).path( "username" ).asText();
        String path = note.path( "position" ).path( "new_path" ).asText( "" );
        String text = ( path.isEmpty() ? "" : path + ": " ) + note.path( "note" ).asText();
        if ( "MergeRequest".equals( note.path( "noteable_type" ).asText() ) )
        {
            RemoteSystemReviewRelation relation = findRelation( payload.path( "merge_request" ).path( "iid" ).asText() );
            if ( relation != null && relation.getReview() != null )
                addComment( relation.getReview(), user, text, ReviewReopenTrigger.COMMENT );
        }
        else if ( "Commit".equals( note.path( "noteable_type" ).asText() ) )
            for ( Review review : reviewsWithCommit( note.path( "commit_id" ).asText() ) )
                addComment( review, user, text, ReviewReopenTrigger.COMMIT_COMMENT );
    }

    @Override
    protected byte[] content( String path, String commit ) throws RemoteSystemIntegrationException
    {
        JsonNode file = client().get( repositoryApiUrl() + "/repository/files/" + RemoteSystemHttpClient.encode( path ) + "?ref="
                                      + RemoteSystemHttpClient.encode( commit ) );
        return Base64.getMimeDecoder().decode( file.path( "content" ).asText() );
    }

    /** The merge request's head commit into its review (see PullRequestProcessor.addCommit), when the target branch is tracked. */
    private void addHeadCommit( String iid, String title, String url, String authorName, String targetBranch, RemoteSystemReviewRelation relation )
        throws RemoteSystemIntegrationException
    {
        if ( !isTracked( targetBranch, payload.path( "project" ).path( "default_branch" ).asText() ) )
            return;
        User author = userOf( authorName );
        Review review = reviewOf( relation, iid, title, url, author );
        if ( review == null )
            return;
        JsonNode changes = client().get( repositoryApiUrl() + "/merge_requests/" + iid + "/changes" );
        String head = changes.path( "diff_refs" ).path( "head_sha" ).asText();
        if ( hasCommit( review, head ) )
            return;
        List<FileChange> files = new ArrayList<FileChange>();
        for ( JsonNode change : changes.path( "changes" ) )
            files.add( new FileChange( change.path( "new_path" ).asText(), change.path( "old_path" ).asText(),
                                       change.path( "new_file" ).asBoolean() ? ChangeType.ADDED
                                           : change.path( "deleted_file" ).asBoolean() ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        addCommit( review, relation == null, author, payload.path( "project" ).path( "git_http_url" ).asText(),
                   changes.path( "diff_refs" ).path( "base_sha" ).asText(), head, "Merge request !" + iid + ": " + title, files );
    }
}
