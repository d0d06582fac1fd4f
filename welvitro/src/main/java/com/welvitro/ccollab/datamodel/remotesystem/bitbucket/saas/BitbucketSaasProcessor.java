/*
 * Handles Bitbucket Cloud webhook events for one repository and acts on the pull requests of its
 * reviews through REST API 2.0. The event constructor keeps the whole payload and passes the
 * repository's web address to the parent class; every event method does nothing when remoteSystem
 * is null. Event methods find the link by pull request id and call addHeadCommit. addHeadCommit
 * fetches the pull request again, works out the merge base, collects the diffstat through allPages
 * and hands it all to addCommit. The RemoteSystem constructor keeps an empty payload for the
 * key-based state, merge, close, reportStatus and reviewers calls.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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

/**
 * Turns the webhook events of a Bitbucket Cloud repository into reviews (see
 * PullRequestProcessor): pull requests into tracked branches, pushes to their branches, and
 * comments on them and on their commits, read through Bitbucket's REST interface (2.0); and
 * reads, merges, declines and reports build statuses on the pull requests of ending reviews.
 */
public class BitbucketSaasProcessor extends PullRequestProcessor
{
    /**
     * The whole webhook body: the pull request, push, comment and repository are read from its top
     * level. It is an empty object for the RemoteSystem constructor.
     */
    private final JsonNode payload;

    /** The processor of the event (JSON as Bitbucket Cloud sends it). */
    public BitbucketSaasProcessor( Engine engine, String json ) throws IOException
    {
        this( engine, new ObjectMapper().readTree( json ) );
    }

    private BitbucketSaasProcessor( Engine engine, JsonNode payload )
    {
        super( engine, payload.path( "repository" ).path( "links" ).path( "html" ).path( "href" ).asText() );
        this.payload = payload;
    }

    /** The processor of the system's pull requests (see PullRequestProcessor.reviewChanged). */
    public BitbucketSaasProcessor( Engine engine, RemoteSystem remoteSystem )
    {
        super( engine, remoteSystem );
        this.payload = new ObjectMapper().createObjectNode();
    }

    /** New commits on a branch whose pushes are not ignored go into the reviews of the open pull requests from it. */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        for ( JsonNode change : payload.path( "push" ).path( "changes" ) )
        {
            JsonNode branch = change.path( "new" );
            // Only branch targets count. Tags are skipped, and so are deletions, whose "new" is
            // null so its type reads empty.
            if ( !"branch".equals( branch.path( "type" ).asText() ) || isIgnored( branch.path( "name" ).asText() ) )
                continue;
            // Double quotes in the branch name are escaped so that the name stays one quoted
            // string. Example: a branch named a"b gives source.branch.name="a\"b" AND
            // state="OPEN".
            String query = "source.branch.name=\"" + branch.path( "name" ).asText().replace( "\"", "\\\"" ) + "\" AND state=\"OPEN\"";
            // Every page of matching open pull requests is read, so all of them reach
            // addHeadCommit.
            for ( JsonNode pull : allPages( repositoryApiUrl() + "/pullrequests?q=" + RemoteSystemHttpClient.encode( query ) ) )
            {
                // A push only extends pull requests that are already linked.
                RemoteSystemReviewRelation relation = findRelation( pull.path( "id" ).asText() );
                if ( relation != null )
                    addHeadCommit( pull, relation );
            }
        }
    }

    /** A new pull request into a tracked branch gets its review with the head commit. */
    public void processPullRequestCreate( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem != null )
            addHeadCommit( payload.path( "pullrequest" ), findRelation( payload.path( "pullrequest" ).path( "id" ).asText() ) );
    }

    /** A pull request updated from a branch whose pushes are not ignored has its review take the head commit. */
    public void processPullRequestUpdate( String json ) throws RemoteSystemIntegrationException
    {
        JsonNode pull = payload.path( "pullrequest" );
        if ( remoteSystem != null && !isIgnored( pull.path( "source" ).path( "branch" ).path( "name" ).asText() ) )
            addHeadCommit( pull, findRelation( pull.path( "id" ).asText() ) );
    }

    /** A merged or declined pull request's link records "merged" or "closed". */
    public void processPullRequestClose( String json )
    {
        if ( remoteSystem == null )
            return;
        JsonNode pull = payload.path( "pullrequest" );
        // Bitbucket states are upper case; anything but MERGED, such as DECLINED, records
        // "closed".
        setStatus( findRelation( pull.path( "id" ).asText() ), "MERGED".equals( pull.path( "state" ).asText() ) ? "merged" : "closed" );
    }

    /** A comment on a pull request goes to its review. */
    public void processPullRequestCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        RemoteSystemReviewRelation relation = findRelation( payload.path( "pullrequest" ).path( "id" ).asText() );
        // Comments on pull requests without a linked review are dropped.
        if ( relation != null && relation.getReview() != null )
            addComment( relation.getReview(), author(), text(), ReviewReopenTrigger.COMMENT );
    }

    /** A comment on a commit goes to the reviews that hold the commit. */
    public void processCommitCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        // Every review holding the commit gets the comment, tagged COMMIT_COMMENT rather than
        // COMMENT.
        for ( Review review : reviewsWithCommit( payload.path( "commit" ).path( "hash" ).asText() ) )
            addComment( review, author(), text(), ReviewReopenTrigger.COMMIT_COMMENT );
    }

    @Override
    protected byte[] content( String path, String commit ) throws RemoteSystemIntegrationException
    {
        // Each path segment is encoded on its own so the slashes between segments stay separators.
        // Example: "a/b c" is split into "a" and "b c", and each is appended after its own "/".
        StringBuilder url = new StringBuilder( repositoryApiUrl() ).append( "/src/" ).append( RemoteSystemHttpClient.encode( commit ) );
        for ( String segment : path.split( "/" ) )
            url.append( '/' ).append( RemoteSystemHttpClient.encode( segment ) );
        return client().getBytes( url.toString() );
    }

    private String author()
    {
        // The commenter's nickname, the same field used for pull request authors and reviewers.
        return payload.path( "comment" ).path( "user" ).path( "nickname" ).asText();
    }

    /** The comment's text; a comment on a line of a file names the file. */
    private String text()
    {
        JsonNode comment = payload.path( "comment" );
        // asText("") gives an empty path when there is no inline part, so general comments get no
        // prefix. Example: "typo" on a line of src/A.java becomes "src/A.java: typo".
        String path = comment.path( "inline" ).path( "path" ).asText( "" );
        return ( path.isEmpty() ? "" : path + ": " ) + comment.path( "content" ).path( "raw" ).asText();
    }

    /** The values of a listing that Bitbucket splits into pages linked by "next". */
    private List<JsonNode> allPages( String url ) throws RemoteSystemIntegrationException
    {
        List<JsonNode> values = new ArrayList<JsonNode>();
        // Follows "next" until a page has none or it is null, appending each page's "values" in
        // order; a page without values adds nothing.
        for ( String next = url; next != null; )
        {
            JsonNode page = client().get( next );
            page.path( "values" ).forEach( values::add );
            next = page.hasNonNull( "next" ) ? page.path( "next" ).asText() : null;
        }
        return values;
    }

    /** The pull request's head commit into its review (see PullRequestProcessor.addCommit), when the destination branch is tracked. */
    private void addHeadCommit( JsonNode pull, RemoteSystemReviewRelation relation ) throws RemoteSystemIntegrationException
    {
        String destination = pull.path( "destination" ).path( "branch" ).path( "name" ).asText();
        // The repository's main branch is fetched only when no branch is configured. Otherwise
        // null goes to isTracked, which saves a request.
        String defaultBranch = config().getBranch() == null || config().getBranch().trim().isEmpty()
            ? client().get( repositoryApiUrl() ).path( "mainbranch" ).path( "name" ).asText() : null;
        if ( !isTracked( destination, defaultBranch ) )
            return;
        String id = pull.path( "id" ).asText();
        User author = userOf( pull.path( "author" ).path( "nickname" ).asText() );
        // Unlike the Azure processor, this uses the pull request's own web link.
        Review review = reviewOf( relation, id, pull.path( "title" ).asText(), pull.path( "links" ).path( "html" ).path( "href" ).asText(), author );
        if ( review == null )
            return;
        // The pull request is fetched again rather than read from the event, so the head and the
        // destination tip are current.
        JsonNode current = client().get( repositoryApiUrl() + "/pullrequests/" + id );
        String head = current.path( "source" ).path( "commit" ).path( "hash" ).asText();
        if ( hasCommit( review, head ) )
            return;
        // The merge base of the head and the destination tip becomes the base; the pair goes in as
        // one encoded "head..destination" spec.
        String base = client().get( repositoryApiUrl() + "/merge-base/" + RemoteSystemHttpClient.encode( head + ".." + current.path( "destination" ).path( "commit" ).path( "hash" ).asText() ) )
            .path( "hash" ).asText();
        List<FileChange> files = new ArrayList<FileChange>();
        for ( JsonNode file : allPages( repositoryApiUrl() + "/pullrequests/" + id + "/diffstat" ) )
        {
            // "added" maps to ADDED and "removed" to DELETED; every other status, renames
            // included, is MODIFIED. A deleted file has no new path, so its old path is used
            // instead, and an added file gets a null old path.
            String status = file.path( "status" ).asText();
            files.add( new FileChange( file.path( "new" ).path( "path" ).asText( file.path( "old" ).path( "path" ).asText() ), file.path( "old" ).path( "path" ).asText( null ),
                                       "added".equals( status ) ? ChangeType.ADDED : "removed".equals( status ) ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        }
        // Prefers the https clone link, and the last https entry wins. With none, the web address
        // with ".git" appended is used.
        String cloneUrl = "";
        for ( JsonNode clone : payload.path( "repository" ).path( "links" ).path( "clone" ) )
            if ( "https".equals( clone.path( "name" ).asText() ) )
                cloneUrl = clone.path( "href" ).asText();
        if ( cloneUrl.isEmpty() )
            cloneUrl = payload.path( "repository" ).path( "links" ).path( "html" ).path( "href" ).asText() + ".git";
        // relation == null is passed on to addCommit, and the message reads, for example, "Pull
        // request #7: Fix login".
        addCommit( review, relation == null, author, cloneUrl, base, head, "Pull request #" + id + ": " + pull.path( "title" ).asText(), files );
    }

    /**
     * A file of the pull request's diffstat "merge conflict" is a conflict (Bitbucket tells of no
     * branch behind its base); the head commit's statuses are its builds, those in progress unfinished.
     */
    @Override
    public DMPullRequestInfo state( String key ) throws RemoteSystemIntegrationException
    {
        String pullUrl = repositoryApiUrl() + "/pullrequests/" + RemoteSystemHttpClient.encode( key );
        String head = client().get( pullUrl ).path( "source" ).path( "commit" ).path( "hash" ).asText();
        boolean conflicts = false, unfinished = false, builds = false;
        for ( JsonNode file : allPages( pullUrl + "/diffstat" ) )
            conflicts |= file.path( "status" ).asText().contains( "conflict" );
        for ( JsonNode build : allPages( repositoryApiUrl() + "/commit/" + RemoteSystemHttpClient.encode( head ) + "/statuses" ) )
            if ( !STATUS_CONTEXT.equals( build.path( "key" ).asText() ) )
            {
                builds = true;
                // INPROGRESS makes the set unfinished; SUCCESSFUL, FAILED and other states count
                // only as builds.
                unfinished |= "INPROGRESS".equals( build.path( "state" ).asText() );
            }
        // The second flag is always false.
        return new DMPullRequestInfo( conflicts, false, unfinished, builds );
    }

    /** The merge call with the method's name lower-cased as its merge strategy (merge_commit, squash, fast_forward). */
    @Override
    public void merge( String key, String method ) throws RemoteSystemIntegrationException
    {
        // Example: SQUASH is sent as merge_strategy "squash" and FAST_FORWARD as "fast_forward".
        client().send( "POST", repositoryApiUrl() + "/pullrequests/" + RemoteSystemHttpClient.encode( key ) + "/merge",
                       Collections.singletonMap( "merge_strategy", method.toLowerCase( Locale.ROOT ) ) );
    }

    /** Declines the pull request. */
    @Override
    public void close( String key ) throws RemoteSystemIntegrationException
    {
        // The decline call is sent with an empty JSON object as its body.
        client().send( "POST", repositoryApiUrl() + "/pullrequests/" + RemoteSystemHttpClient.encode( key ) + "/decline", "{}" );
    }

    /** The commit's build status as Bitbucket names its states (INPROGRESS, SUCCESSFUL, FAILED). */
    @Override
    public void reportStatus( String commit, String state, String description, String url ) throws RemoteSystemIntegrationException
    {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        // Every state other than pending and success is sent as FAILED, not just failure.
        status.put( "state", "pending".equals( state ) ? "INPROGRESS" : "success".equals( state ) ? "SUCCESSFUL" : "FAILED" );
        // The key STATUS_CONTEXT is what state() skips when counting builds.
        status.put( "key", STATUS_CONTEXT );
        status.put( "url", url );
        status.put( "description", description );
        client().send( "POST", repositoryApiUrl() + "/commit/" + RemoteSystemHttpClient.encode( commit ) + "/statuses/build", status );
    }

    @Override
    public List<String> reviewers( String key ) throws RemoteSystemIntegrationException
    {
        List<String> logins = new ArrayList<String>();
        // Reviewers are returned by nickname, in the order the service lists them.
        for ( JsonNode reviewer : client().get( repositoryApiUrl() + "/pullrequests/" + RemoteSystemHttpClient.encode( key ) ).path( "reviewers" ) )
            logins.add( reviewer.path( "nickname" ).asText() );
        return logins;
    }
}
