/*
 * Each webhook event gets its own processor. The JSON is parsed once into payload, and the
 * repository's html_url goes to the superclass. Every handler returns early when remoteSystem is
 * null, the case processPing reports as a repository without a remote system. The handlers map
 * pull requests to reviews through findRelation, reviewOf and addCommit from PullRequestProcessor,
 * reading files and commits through client(). The constructor taking a RemoteSystem has no event.
 * It serves the overrides PullRequestProcessor calls for existing reviews (content, state, merge,
 * close, reportStatus, reviewers), all built on repositoryApiUrl().
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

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
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;
import com.welvitro.util.Strings;

/**
 * Turns the webhook events of a GitHub repository into reviews (see PullRequestProcessor): pull
 * requests into tracked branches, pushes to their branches, and comments on them and on their
 * commits, read through GitHub's REST interface; and reads, merges, closes and reports statuses on
 * the pull requests of ending reviews.
 */
public class GitHubProcessor extends PullRequestProcessor
{
    private static final Log log = LogFactory.getLog( GitHubProcessor.class );

    /**
     * The parsed event; for the processor made from a RemoteSystem it is an empty object, so every
     * path lookup yields a missing node and asText gives an empty string, never null.
     */
    private final JsonNode payload;

    /** The processor of the event (JSON as GitHub sends it). */
    public GitHubProcessor( Engine engine, String json ) throws IOException
    {
        // readTree throws IOException for JSON that does not parse, before any processor exists.
        this( engine, new ObjectMapper().readTree( json ) );
    }

    private GitHubProcessor( Engine engine, JsonNode payload )
    {
        // A payload without repository.html_url passes an empty string, since asText on a missing
        // node gives "".
        super( engine, payload.path( "repository" ).path( "html_url" ).asText() );
        this.payload = payload;
    }

    /** The processor of the system's pull requests (see PullRequestProcessor.reviewChanged). */
    public GitHubProcessor( Engine engine, RemoteSystem remoteSystem )
    {
        super( engine, remoteSystem );
        // With this empty payload the event handlers and repositoryName read only empty values;
        // only the overrides below are of use from this constructor.
        this.payload = new ObjectMapper().createObjectNode();
    }

    /**
     * Whether the signature header ("sha1=" and the HMAC-SHA1 of the body with the webhook
     * secret) is right. Without a secret in the settings GitHub signs nothing, and any event is
     * taken; so is one of a repository without a remote system, which is dropped anyway.
     */
    public boolean isSecure( String json, String signature )
    {
        if ( remoteSystem == null || Strings.isNullOrEmpty( config().getSecretToken() ) )
            return true;
        // The expected header is recomputed from the raw body with the same hmacSha1 the polling
        // service signs with, so polled and real events are checked alike.
        String expected = "sha1=" + GitHubPollingService.hmacSha1( config().getSecretToken(), json );
        // MessageDigest.isEqual compares the bytes in time that does not depend on where they
        // first differ; a missing header gives false.
        return signature != null && MessageDigest.isEqual( expected.getBytes( StandardCharsets.UTF_8 ), signature.getBytes( StandardCharsets.UTF_8 ) );
    }

    /** GitHub's test event after a webhook is made: logged. */
    public void processPing( String json )
    {
        // Reads the payload, not the json argument; a missing hook id or full name shows up as
        // empty text in the log line.
        log.info( "GitHub webhook " + payload.path( "hook_id" ).asText() + " of " + repositoryName() + " works"
                  + ( remoteSystem == null ? ", but no remote system is configured for the repository" : "" ) );
    }

    /**
     * A pull request into a tracked branch that is opened or reopened, or that gets new commits
     * from a branch whose pushes are not ignored, has its review (made on the first event) take
     * the head commit. A closed pull request's link records "merged" or "closed".
     */
    public void processPullRequest( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        JsonNode pull = payload.path( "pull_request" );
        String action = payload.path( "action" ).asText();
        // findRelation can give null for a pull request seen for the first time; addHeadCommit
        // then makes its review.
        RemoteSystemReviewRelation relation = findRelation( pull.path( "number" ).asText() );
        // A close only records the link's state and leaves the review untouched: merged true gives
        // "merged", anything else "closed".
        if ( "closed".equals( action ) )
            setStatus( relation, pull.path( "merged" ).asBoolean() ? "merged" : "closed" );
        else if ( ( "opened".equals( action ) || "reopened".equals( action ) )
                  || ( "synchronize".equals( action ) && !isIgnored( pull.path( "head" ).path( "ref" ).asText() ) ) )
        {
            // The status becomes open before the commit is added, even when addHeadCommit then
            // returns because the base branch is not tracked.
            setStatus( relation, "open" );
            addHeadCommit( pull, relation );
        }
    }

    /** New commits on a branch whose pushes are not ignored go into the reviews of the open pull requests from it. */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        String ref = payload.path( "ref" ).asText();
        // Tag pushes, other refs and branch deletions end here; a deletion brings no commit to
        // add.
        if ( remoteSystem == null || !ref.startsWith( "refs/heads/" ) || payload.path( "deleted" ).asBoolean() )
            return;
        String branch = ref.substring( "refs/heads/".length() );
        if ( isIgnored( branch ) )
            return;
        String owner = payload.path( "repository" ).path( "owner" ).path( "login" ).asText();
        // When the owner has no login, its name is taken instead.
        if ( owner.isEmpty() )
            owner = payload.path( "repository" ).path( "owner" ).path( "name" ).asText();
        // GitHub's head filter takes "owner:branch", encoded as one value, so a branch such as
        // "fix/x" with owner "acme" is sent as acme:fix/x encoded; getAllPages goes through every
        // page of 100.
        for ( JsonNode pull : client().getAllPages( repositoryApiUrl() + "/pulls?state=open&per_page=100&head="
                                                    + RemoteSystemHttpClient.encode( owner + ":" + branch ) ) )
        {
            RemoteSystemReviewRelation relation = findRelation( pull.path( "number" ).asText() );
            // Unlike processPullRequest, a push never makes a review: open pull requests without a
            // relation are skipped.
            if ( relation != null )
                addHeadCommit( pull, relation );
        }
    }

    /** A comment on a commit goes to the reviews that hold the commit. */
    public void processCommitCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        JsonNode comment = payload.path( "comment" );
        // Every review holding the commit gets the comment, with COMMIT_COMMENT as the reopen
        // trigger.
        for ( Review review : reviewsWithCommit( comment.path( "commit_id" ).asText() ) )
            addComment( review, comment.path( "user" ).path( "login" ).asText(), text( comment ), ReviewReopenTrigger.COMMIT_COMMENT );
    }

    /**
     * A comment on a pull request's conversation or on a line of its diff goes to the pull
     * request's review. GitHub sends the conversation's comments as comments on an issue; those
     * of issues that are no pull request are left alone.
     */
    public void processPullRequestComment( String json )
    {
        if ( remoteSystem == null || !"created".equals( payload.path( "action" ).asText() ) )
            return;
        // Diff-line comment events carry pull_request at the top. Conversation comment events
        // carry an issue instead, which has a pull_request member only when that issue is a pull
        // request.
        JsonNode pull = payload.has( "pull_request" ) ? payload.path( "pull_request" ) : payload.path( "issue" );
        if ( !payload.has( "pull_request" ) && !pull.has( "pull_request" ) )
            return;
        RemoteSystemReviewRelation relation = findRelation( pull.path( "number" ).asText() );
        JsonNode comment = payload.path( "comment" );
        // A comment never makes a review; without a relation, or a relation with no review, it is
        // dropped.
        if ( relation != null && relation.getReview() != null )
            addComment( relation.getReview(), comment.path( "user" ).path( "login" ).asText(), text( comment ), ReviewReopenTrigger.COMMENT );
    }

    @Override
    protected byte[] content( String path, String commit ) throws RemoteSystemIntegrationException
    {
        // Each path segment is encoded on its own, so the slashes between segments stay while
        // spaces or other special characters in a file name are escaped.
        StringBuilder url = new StringBuilder( repositoryApiUrl() ).append( "/contents" );
        for ( String segment : path.split( "/" ) )
            url.append( '/' ).append( RemoteSystemHttpClient.encode( segment ) );
        JsonNode file = client().get( url.append( "?ref=" ).append( RemoteSystemHttpClient.encode( commit ) ).toString() );
        // The MIME decoder ignores the line breaks inside the Base64 text of the contents answer,
        // which the basic decoder would reject.
        return Base64.getMimeDecoder().decode( file.path( "content" ).asText() );
    }

    /**
     * GitHub's "mergeable" false is a conflict, its "mergeable_state" "behind" a branch behind its
     * base; the head's commit statuses are its builds, "pending" ones unfinished.
     */
    @Override
    public DMPullRequestInfo state( String key ) throws RemoteSystemIntegrationException
    {
        JsonNode pull = client().get( repositoryApiUrl() + "/pulls/" + RemoteSystemHttpClient.encode( key ) );
        // The statuses are read for the head sha from the pull request just fetched, so they match
        // its current head.
        JsonNode status = client().get( repositoryApiUrl() + "/commits/" + RemoteSystemHttpClient.encode( pull.path( "head" ).path( "sha" ).asText() ) + "/status" );
        boolean unfinished = false, builds = false;
        // Example: statuses "ci" pending, "lint" success and this server's own give builds true
        // and unfinished true; only this server's own status leaves both false.
        for ( JsonNode build : status.path( "statuses" ) )
            if ( !STATUS_CONTEXT.equals( build.path( "context" ).asText() ) )
            {
                builds = true;
                unfinished |= "pending".equals( build.path( "state" ).asText() );
            }
        // A missing mergeable defaults to true, so it counts as no conflict; the second argument
        // is true only when mergeable_state is exactly "behind".
        return new DMPullRequestInfo( !pull.path( "mergeable" ).asBoolean( true ), "behind".equals( pull.path( "mergeable_state" ).asText() ), unfinished, builds );
    }

    /** The merge call with the method's name lower-cased as its merge method (merge, squash, rebase). */
    @Override
    public void merge( String key, String method ) throws RemoteSystemIntegrationException
    {
        // After lower-casing, the method must be one of merge, squash or rebase; the
        // GithubAutoMerge names other than NONE give exactly these.
        client().send( "PUT", repositoryApiUrl() + "/pulls/" + RemoteSystemHttpClient.encode( key ) + "/merge",
                       Collections.singletonMap( "merge_method", method.toLowerCase( Locale.ROOT ) ) );
    }

    /** Sets the pull request's state to closed (PATCH, sent as a POST that overrides its method). */
    @Override
    public void close( String key ) throws RemoteSystemIntegrationException
    {
        client().post( repositoryApiUrl() + "/pulls/" + RemoteSystemHttpClient.encode( key ), "{\"state\":\"closed\"}",
                       Collections.singletonMap( "X-HTTP-Method-Override", "PATCH" ) );
    }

    @Override
    public void reportStatus( String commit, String state, String description, String url ) throws RemoteSystemIntegrationException
    {
        // The LinkedHashMap keeps the fields in this order; the context is STATUS_CONTEXT, the one
        // that state and updateBuildStatusFromPayload skip.
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put( "state", state );
        status.put( "target_url", url );
        status.put( "description", description );
        status.put( "context", STATUS_CONTEXT );
        client().send( "POST", repositoryApiUrl() + "/statuses/" + RemoteSystemHttpClient.encode( commit ), status );
    }

    /** The users whose review is requested (teams left out). */
    @Override
    public List<String> reviewers( String key ) throws RemoteSystemIntegrationException
    {
        List<String> logins = new ArrayList<String>();
        // One request with no paging; an answer without users gives an empty list, and requested
        // teams are never read.
        for ( JsonNode user : client().get( repositoryApiUrl() + "/pulls/" + RemoteSystemHttpClient.encode( key ) + "/requested_reviewers" ).path( "users" ) )
            logins.add( user.path( "login" ).asText() );
        return logins;
    }

    /** The comment's text; a comment on a line of a file names the file. */
    private static String text( JsonNode comment )
    {
        // Conversation comments have no path, so only diff-line comments get the file prefix: path
        // "a/B.java" and body "nit" give "a/B.java: nit".
        String path = comment.path( "path" ).asText( "" );
        return ( path.isEmpty() ? "" : path + ": " ) + comment.path( "body" ).asText();
    }

    private String repositoryName()
    {
        return payload.path( "repository" ).path( "full_name" ).asText();
    }

    /** The pull request's head commit into its review (see PullRequestProcessor.addCommit), when the base branch is tracked. */
    private void addHeadCommit( JsonNode pull, RemoteSystemReviewRelation relation ) throws RemoteSystemIntegrationException
    {
        // isTracked gets the base branch and the repository's default branch from the event; a
        // polled event carries the base repo as its repository.
        if ( !isTracked( pull.path( "base" ).path( "ref" ).asText(), payload.path( "repository" ).path( "default_branch" ).asText() ) )
            return;
        String number = pull.path( "number" ).asText();
        User author = userOf( pull.path( "user" ).path( "login" ).asText() );
        // The relation is null for a new pull request; reviewOf may give null, and then nothing is
        // added.
        Review review = reviewOf( relation, number, pull.path( "title" ).asText(), pull.path( "html_url" ).asText(), author );
        String head = pull.path( "head" ).path( "sha" ).asText();
        // A head already in the review is not added again, so a repeated event for the same commit
        // changes nothing.
        if ( review == null || hasCommit( review, head ) )
            return;
        // The three-dot compare lists the files changed since the merge base, and that merge base
        // sha, not the base branch's tip, becomes the commit's base.
        JsonNode compare = client().get( repositoryApiUrl() + "/compare/" + RemoteSystemHttpClient.encode( pull.path( "base" ).path( "sha" ).asText() )
                                         + "..." + RemoteSystemHttpClient.encode( head ) );
        List<FileChange> files = new ArrayList<FileChange>();
        for ( JsonNode file : compare.path( "files" ) )
        {
            String status = file.path( "status" ).asText();
            // previous_filename is null unless the answer has one; every status other than added
            // or removed, renamed included, counts as MODIFIED.
            files.add( new FileChange( file.path( "filename" ).asText(), file.path( "previous_filename" ).asText( null ),
                                       "added".equals( status ) ? ChangeType.ADDED : "removed".equals( status ) ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        }
        // The flag passed is true exactly when the pull request had no relation before this event.
        addCommit( review, relation == null, author, payload.path( "repository" ).path( "clone_url" ).asText(),
                   compare.path( "merge_base_commit" ).path( "sha" ).asText(), head, "Pull request #" + number + ": " + pull.path( "title" ).asText(), files );
    }
}
