/*
 * Turns GitLab webhook events into review content and runs the merge-request calls made when a
 * review ends. The JSON constructor parses the event once into payload, and passes the project's
 * web_url to the superclass; every handler returns early when remoteSystem is then null.
 * processPush, processPullRequest and processCommentCreate all read that shared tree, so each must
 * run on a processor built from its own kind of event. Push and merge-request events both end in
 * addHeadCommit, which finds or makes the review, fetches the merge request's changes and hands
 * the head commit to addCommit. The remote-system constructor has an empty payload and serves
 * state, merge, close, reportStatus and reviewers, each one REST call under repositoryApiUrl().
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;
import com.welvitro.util.Strings;

/**
 * Turns the webhook events of a GitLab project into reviews (see PullRequestProcessor): merge
 * requests into tracked branches, pushes to their branches, and comments ("notes") on them and on
 * their commits, read through GitLab's REST interface; and reads, merges, closes and reports
 * statuses on the merge requests of ending reviews.
 */
public class GitLabProcessor extends PullRequestProcessor
{
    /**
     * The parsed event, or an empty object for the remote-system constructor, so path() lookups
     * never meet null and give empty text where a field is absent.
     */
    private final JsonNode payload;

    /** The processor of the event (JSON as GitLab sends it). */
    public GitLabProcessor( Engine engine, String json ) throws IOException
    {
        // Malformed event text fails here, because readTree throws an IOException before any
        // handler runs.
        this( engine, new ObjectMapper().readTree( json ) );
    }

    private GitLabProcessor( Engine engine, JsonNode payload )
    {
        // A payload without project.web_url gives the superclass an empty string rather than null.
        super( engine, payload.path( "project" ).path( "web_url" ).asText() );
        this.payload = payload;
    }

    /** The processor of the system's merge requests (see PullRequestProcessor.reviewChanged). */
    public GitLabProcessor( Engine engine, RemoteSystem remoteSystem )
    {
        super( engine, remoteSystem );
        // An empty node rather than null lets addHeadCommit's payload lookups still run; they
        // simply yield empty strings.
        this.payload = new ObjectMapper().createObjectNode();
    }

    /**
     * Whether the token header is the webhook secret. Without a secret in the settings GitLab sends
     * none, and any event is taken; so is one of a project without a remote system, which is
     * dropped anyway.
     */
    public boolean isSecure( String token )
    {
        // When no secret is configured, any token is accepted, including a null one.
        if ( remoteSystem == null || Strings.isNullOrEmpty( config().getSecretToken() ) )
            return true;
        // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
        // differing byte; a null token fails whenever a secret is set.
        return token != null && MessageDigest.isEqual( config().getSecretToken().getBytes( StandardCharsets.UTF_8 ), token.getBytes( StandardCharsets.UTF_8 ) );
    }

    /** New commits on a branch whose pushes are not ignored go into the reviews of the open merge requests from it. */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        // Example: "refs/heads/feature/x" passes the prefix test below, while a tag ref such as
        // "refs/tags/v1" is dropped.
        String ref = payload.path( "ref" ).asText();
        // An "after" made only of zeros, as GitLab sends for a deleted branch, leaves no head
        // commit to fetch, so the event is skipped.
        if ( remoteSystem == null || !ref.startsWith( "refs/heads/" ) || payload.path( "after" ).asText().matches( "0+" ) )
            return;
        // Only the prefix is cut, so "refs/heads/feature/x" gives "feature/x" with its slash kept.
        String branch = ref.substring( "refs/heads/".length() );
        if ( isIgnored( branch ) )
            return;
        // Reads only the open merge requests whose source is the pushed branch; getAllPages
        // follows the next links, so more than 100 of them are all read. The branch is encoded
        // because it may contain slashes.
        for ( JsonNode request : client().getAllPages( repositoryApiUrl() + "/merge_requests?state=opened&per_page=100&source_branch="
                                                       + RemoteSystemHttpClient.encode( branch ) ) )
        {
            // A push only adds to merge requests that already have a link; one never seen before
            // is skipped, so a push never creates a review.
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
        // object_attributes holds the merge request's fields together with the action that
        // triggered the event.
        JsonNode request = payload.path( "object_attributes" );
        String action = request.path( "action" ).asText();
        String iid = request.path( "iid" ).asText();
        // The relation is null for a merge request not yet linked, and is passed on as it is.
        RemoteSystemReviewRelation relation = findRelation( iid );
        // Closing or merging only records the state on the link; no commit is added.
        if ( "close".equals( action ) || "merge".equals( action ) )
            setStatus( relation, "merge".equals( action ) ? "merged" : "closed" );
        else if ( "open".equals( action ) || "reopen".equals( action )
                  || ( "update".equals( action ) && request.has( "oldrev" ) && !isIgnored( request.path( "source_branch" ).asText() ) ) )
        {
            // The link is set back to "open" before the commit is added, so a reopened merge
            // request leaves its closed state at once.
            setStatus( relation, "open" );
            // The author passed here is the user who acted in the event, whereas processPush
            // passes the merge request's author. This event's link field is "url", not "web_url".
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
        // asText("") gives an empty path for a general note. Example: a line note "typo" on
        // src/A.java becomes "src/A.java: typo", while a general note stays "typo".
        String path = note.path( "position" ).path( "new_path" ).asText( "" );
        String text = ( path.isEmpty() ? "" : path + ": " ) + note.path( "note" ).asText();
        // Notes on anything but merge requests and commits are ignored.
        if ( "MergeRequest".equals( note.path( "noteable_type" ).asText() ) )
        {
            // A note on a merge request that has no link, or whose link has no review, is dropped.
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
        // Fetches the file at the commit through the repository files API. The path is encoded as
        // one segment, so "src/A.java" becomes "src%2FA.java".
        JsonNode file = client().get( repositoryApiUrl() + "/repository/files/" + RemoteSystemHttpClient.encode( path ) + "?ref="
                                      + RemoteSystemHttpClient.encode( commit ) );
        // The MIME decoder also accepts content that has line breaks inside the Base64 text.
        return Base64.getMimeDecoder().decode( file.path( "content" ).asText() );
    }

    /**
     * GitLab's "has_conflicts" is a conflict, diverged commits of the target branch a branch
     * behind it; the head commit's statuses are its builds, pending and running ones unfinished.
     */
    @Override
    public DMPullRequestInfo state( String key ) throws RemoteSystemIntegrationException
    {
        // include_diverged_commits_count makes GitLab report how many target-branch commits the
        // source lacks.
        JsonNode request = client().get( repositoryApiUrl() + "/merge_requests/" + RemoteSystemHttpClient.encode( key ) + "?include_diverged_commits_count=true" );
        // Both flags stay false when the head commit has no statuses other than this server's own.
        boolean unfinished = false, builds = false;
        for ( JsonNode build : client().get( repositoryApiUrl() + "/repository/commits/" + RemoteSystemHttpClient.encode( request.path( "sha" ).asText() )
                                             + "/statuses" ) )
            if ( !STATUS_CONTEXT.equals( build.path( "name" ).asText() ) )
            {
                builds = true;
                // Through |=, one created, pending or running status marks all builds as
                // unfinished; success, failed and canceled statuses count as finished.
                unfinished |= build.path( "status" ).asText().matches( "created|pending|running" );
            }
        // A missing count reads as 0, which means "not behind".
        return new DMPullRequestInfo( request.path( "has_conflicts" ).asBoolean(), request.path( "diverged_commits_count" ).asInt() > 0, unfinished, builds );
    }

    /** Accepts the merge request, its commits squashed for SQUASH. */
    @Override
    public void merge( String key, String method ) throws RemoteSystemIntegrationException
    {
        // The key is the merge request's iid. Any method other than "SQUASH", such as "MERGE",
        // sends squash false.
        client().send( "PUT", repositoryApiUrl() + "/merge_requests/" + RemoteSystemHttpClient.encode( key ) + "/merge",
                       Collections.singletonMap( "squash", "SQUASH".equals( method ) ) );
    }

    @Override
    public void close( String key ) throws RemoteSystemIntegrationException
    {
        // GitLab closes the merge request through the state_event field; the merge request itself
        // is kept, not deleted.
        client().send( "PUT", repositoryApiUrl() + "/merge_requests/" + RemoteSystemHttpClient.encode( key ), Collections.singletonMap( "state_event", "close" ) );
    }

    /** The commit's status as GitLab names its states (failure: failed). */
    @Override
    public void reportStatus( String commit, String state, String description, String url ) throws RemoteSystemIntegrationException
    {
        // A LinkedHashMap writes the fields in the order they are put.
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        // Only "failure" is renamed; other states such as "pending" or "success" go through
        // unchanged.
        status.put( "state", "failure".equals( state ) ? "failed" : state );
        // This name is the one state() filters out when it counts builds.
        status.put( "name", STATUS_CONTEXT );
        status.put( "target_url", url );
        status.put( "description", description );
        client().send( "POST", repositoryApiUrl() + "/statuses/" + RemoteSystemHttpClient.encode( commit ), status );
    }

    @Override
    public List<String> reviewers( String key ) throws RemoteSystemIntegrationException
    {
        // A merge request without reviewers gives an empty list, because iterating a missing node
        // yields nothing.
        List<String> logins = new ArrayList<String>();
        for ( JsonNode user : client().get( repositoryApiUrl() + "/merge_requests/" + RemoteSystemHttpClient.encode( key ) ).path( "reviewers" ) )
            logins.add( user.path( "username" ).asText() );
        return logins;
    }

    /** The merge request's head commit into its review (see PullRequestProcessor.addCommit), when the target branch is tracked. */
    private void addHeadCommit( String iid, String title, String url, String authorName, String targetBranch, RemoteSystemReviewRelation relation )
        throws RemoteSystemIntegrationException
    {
        // The default branch comes from the event payload and is passed so that isTracked can
        // consider it.
        if ( !isTracked( targetBranch, payload.path( "project" ).path( "default_branch" ).asText() ) )
            return;
        User author = userOf( authorName );
        Review review = reviewOf( relation, iid, title, url, author );
        // No review is returned for this merge request, so nothing is added.
        if ( review == null )
            return;
        // The changes endpoint covers the whole merge request, from base_sha to head_sha, not only
        // the newest push.
        JsonNode changes = client().get( repositoryApiUrl() + "/merge_requests/" + iid + "/changes" );
        String head = changes.path( "diff_refs" ).path( "head_sha" ).asText();
        // A push and the matching merge-request update both bring the same head; this check adds
        // it only once.
        if ( hasCommit( review, head ) )
            return;
        List<FileChange> files = new ArrayList<FileChange>();
        // Each change maps to ADDED when new_file is set, DELETED when deleted_file is set, and
        // MODIFIED otherwise. A rename stays MODIFIED, with differing old and new paths.
        for ( JsonNode change : changes.path( "changes" ) )
            files.add( new FileChange( change.path( "new_path" ).asText(), change.path( "old_path" ).asText(),
                                       change.path( "new_file" ).asBoolean() ? ChangeType.ADDED
                                           : change.path( "deleted_file" ).asBoolean() ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        // relation == null tells addCommit that this event made the review.
        addCommit( review, relation == null, author, payload.path( "project" ).path( "git_http_url" ).asText(),
                   changes.path( "diff_refs" ).path( "base_sha" ).asText(), head, "Merge request !" + iid + ": " + title, files );
    }
}
