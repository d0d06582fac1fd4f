/*
 * Each instance either handles one webhook event or acts on an existing system's pull requests.
 * For an event, the JSON is parsed once in the constructor and then read by the process methods.
 * Event handlers look up the review link by pull request id; addHeadCommit then fetches the head
 * commit, base and changed files from the REST API and hands them to addCommit. state, merge,
 * close, reportStatus and reviewers call the same API by pull request key. Build statuses go to
 * the separate build-status interface under STATUS_CONTEXT, so state can tell them apart from
 * other builds.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import java.io.IOException;
import java.util.ArrayList;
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

/**
 * Turns the webhook events of a Bitbucket Server repository into reviews (see
 * PullRequestProcessor): pull requests into tracked branches, pushes to their branches, and
 * comments on them and on commits, read through Bitbucket Server's REST interface (1.0); and
 * reads, merges, declines and reports build statuses on the pull requests of ending reviews.
 */
public class BitbucketServerProcessor extends PullRequestProcessor
{
    /**
     * The parsed event. For the system-based constructor it is an empty object, so every path read
     * from it yields a missing node and empty text.
     */
    private final JsonNode payload;

    /** The processor of the event (JSON as Bitbucket Server sends it). */
    public BitbucketServerProcessor( Engine engine, String json ) throws IOException
    {
        // A new ObjectMapper parses the body, and malformed JSON surfaces as IOException before
        // any lookup.
        this( engine, new ObjectMapper().readTree( json ) );
    }

    private BitbucketServerProcessor( Engine engine, JsonNode payload )
    {
        // Pull request events name the target (toRef) repository, other events the top-level one.
        // That repository's web address goes to the superclass.
        super( engine, webUrl( payload.has( "pullRequest" ) ? payload.path( "pullRequest" ).path( "toRef" ).path( "repository" ) : payload.path( "repository" ) ) );
        this.payload = payload;
    }

    /** The processor of the system's pull requests (see PullRequestProcessor.reviewChanged). */
    public BitbucketServerProcessor( Engine engine, RemoteSystem remoteSystem )
    {
        super( engine, remoteSystem );
        this.payload = new ObjectMapper().createObjectNode();
    }

    /** The repository's web address (https://host/projects/KEY/repos/slug), from its "self" link. */
    private static String webUrl( JsonNode repository )
    {
        return repository.path( "links" ).path( "self" ).path( 0 ).path( "href" ).asText().replaceFirst( "/browse/?$", "" );
    }

    /** New commits on a branch whose pushes are not ignored go into the reviews of the open pull requests from it. */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        // With no remote system the event is ignored.
        if ( remoteSystem == null )
            return;
        for ( JsonNode change : payload.path( "changes" ) )
        {
            // Only branch updates count. Tag changes, branch deletions and branches that isIgnored
            // names are skipped.
            if ( !"BRANCH".equals( change.path( "ref" ).path( "type" ).asText() ) || "DELETE".equals( change.path( "type" ).asText() )
                 || isIgnored( change.path( "ref" ).path( "displayId" ).asText() ) )
                continue;
            // Lists, across all pages, the open outgoing pull requests at the pushed ref, which is
            // encoded as its full id (such as refs/heads/feature).
            for ( JsonNode pull : allPages( repositoryApiUrl() + "/pull-requests?state=OPEN&direction=OUTGOING&at="
                                            + RemoteSystemHttpClient.encode( change.path( "ref" ).path( "id" ).asText() ) ) )
            {
                RemoteSystemReviewRelation relation = findRelation( pull.path( "id" ).asText() );
                // Only pull requests already linked to a review get the new head commit.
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
        // The link is set to open before addHeadCommit runs, so this happens even when the target
        // branch turns out to be untracked.
        setStatus( relation, "open" );
        addHeadCommit( pull, relation );
    }

    /** A merged or declined pull request's link records "merged" or "closed". */
    public void processPullRequestClose( String json )
    {
        if ( remoteSystem == null )
            return;
        JsonNode pull = payload.path( "pullRequest" );
        // Any state other than MERGED records "closed".
        setStatus( findRelation( pull.path( "id" ).asText() ), "MERGED".equals( pull.path( "state" ).asText() ) ? "merged" : "closed" );
    }

    /** A comment on a pull request goes to its review. */
    public void processPullRequestCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        RemoteSystemReviewRelation relation = findRelation( payload.path( "pullRequest" ).path( "id" ).asText() );
        // A comment on a pull request with no link, or with no review yet, is dropped.
        if ( relation != null && relation.getReview() != null )
            addComment( relation.getReview(), author(), payload.path( "comment" ).path( "text" ).asText(), ReviewReopenTrigger.COMMENT );
    }

    /** A comment on a commit goes to the reviews that hold the commit. */
    public void processCommitCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        // The commit hash comes from the payload. Each review that reviewsWithCommit returns gets
        // the comment.
        for ( Review review : reviewsWithCommit( payload.path( "commit" ).asText() ) )
            addComment( review, author(), payload.path( "comment" ).path( "text" ).asText(), ReviewReopenTrigger.COMMIT_COMMENT );
    }

    @Override
    protected byte[] content( String path, String commit ) throws RemoteSystemIntegrationException
    {
        // Each path segment is encoded on its own, so the slashes between segments stay as
        // separators.
        StringBuilder url = new StringBuilder( repositoryApiUrl() ).append( "/raw" );
        for ( String segment : path.split( "/" ) )
            url.append( '/' ).append( RemoteSystemHttpClient.encode( segment ) );
        // The commit pins which version of the file is read, through the at parameter.
        return client().getBytes( url.append( "?at=" ).append( RemoteSystemHttpClient.encode( commit ) ).toString() );
    }

    private String author()
    {
        // The comment author's user name, or empty text when the payload has none.
        return payload.path( "comment" ).path( "author" ).path( "name" ).asText();
    }

    /** The values of a listing that Bitbucket Server splits into pages (isLastPage, nextPageStart). */
    private List<JsonNode> allPages( String url ) throws RemoteSystemIntegrationException
    {
        List<JsonNode> values = new ArrayList<JsonNode>();
        // The start parameter joins an existing query with "&": ".../changes?limit=500" is fetched
        // as ".../changes?limit=500&start=0".
        String separator = url.contains( "?" ) ? "&" : "?";
        for ( int start = 0;; )
        {
            JsonNode page = client().get( url + separator + "start=" + start );
            page.path( "values" ).forEach( values::add );
            // A page without isLastPage counts as the last one, so the loop stops.
            if ( page.path( "isLastPage" ).asBoolean( true ) )
                return values;
            // The next request starts at the offset the server gives for the next page.
            start = page.path( "nextPageStart" ).asInt();
        }
    }

    /** The pull request's head commit into its review (see PullRequestProcessor.addCommit), when the target branch is tracked. */
    private void addHeadCommit( JsonNode pull, RemoteSystemReviewRelation relation ) throws RemoteSystemIntegrationException
    {
        String target = pull.path( "toRef" ).path( "displayId" ).asText();
        // The default branch is fetched only when the configured branch is blank. Otherwise null
        // goes to isTracked.
        String defaultBranch = config().getBranch() == null || config().getBranch().trim().isEmpty()
            ? client().get( repositoryApiUrl() + "/default-branch" ).path( "displayId" ).asText() : null;
        // An untracked target ends here, before the review lookup and the further requests.
        if ( !isTracked( target, defaultBranch ) )
            return;
        String id = pull.path( "id" ).asText();
        User author = userOf( pull.path( "author" ).path( "user" ).path( "name" ).asText() );
        Review review = reviewOf( relation, id, pull.path( "title" ).asText(), pull.path( "links" ).path( "self" ).path( 0 ).path( "href" ).asText(), author );
        // The head is read again from the pull request itself rather than from the event payload,
        // so it is the latest commit at the time of handling.
        String head = client().get( repositoryApiUrl() + "/pull-requests/" + id ).path( "fromRef" ).path( "latestCommit" ).asText();
        // Nothing is added when there is no review, or when the review already has this head.
        if ( review == null || hasCommit( review, head ) )
            return;
        String changesUrl = repositoryApiUrl() + "/pull-requests/" + id + "/changes?limit=500";
        // The first GET, without a start parameter, supplies fromHash as the base. allPages then
        // fetches the same listing again, from start 0.
        String base = client().get( changesUrl ).path( "fromHash" ).asText();
        List<FileChange> files = new ArrayList<FileChange>();
        for ( JsonNode change : allPages( changesUrl ) )
        {
            String type = change.path( "type" ).asText();
            // srcPath becomes null when absent. ADD and COPY map to ADDED, DELETE to DELETED, and
            // every other type to MODIFIED.
            files.add( new FileChange( change.path( "path" ).path( "toString" ).asText(), change.path( "srcPath" ).path( "toString" ).asText( null ),
                                       "ADD".equals( type ) || "COPY".equals( type ) ? ChangeType.ADDED
                                           : "DELETE".equals( type ) ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        }
        // The last clone link named "http" wins. If there is none, the URL stays empty.
        String cloneUrl = "";
        for ( JsonNode clone : pull.path( "toRef" ).path( "repository" ).path( "links" ).path( "clone" ) )
            if ( "http".equals( clone.path( "name" ).asText() ) )
                cloneUrl = clone.path( "href" ).asText();
        // relation == null tells addCommit that no link existed beforehand. The message reads, for
        // example, "Pull request #42: Add login".
        addCommit( review, relation == null, author, cloneUrl, base, head, "Pull request #" + id + ": " + pull.path( "title" ).asText(), files );
    }

    /**
     * Bitbucket Server's merge check tells of conflicts (it knows no branch behind its base); the
     * build statuses of the head commit are its builds, those in progress unfinished.
     */
    @Override
    public DMPullRequestInfo state( String key ) throws RemoteSystemIntegrationException
    {
        // The key is encoded as a single path segment.
        String pullUrl = repositoryApiUrl() + "/pull-requests/" + RemoteSystemHttpClient.encode( key );
        String head = client().get( pullUrl ).path( "fromRef" ).path( "latestCommit" ).asText();
        boolean unfinished = false, builds = false;
        // Statuses under STATUS_CONTEXT are the ones reportStatus posts, and they are not counted.
        // For example, with our own INPROGRESS status and a "ci" SUCCESSFUL one, builds is true
        // and unfinished is false.
        for ( JsonNode build : client().get( buildStatusUrl( head ) ).path( "values" ) )
            if ( !STATUS_CONTEXT.equals( build.path( "key" ).asText() ) )
            {
                builds = true;
                unfinished |= "INPROGRESS".equals( build.path( "state" ).asText() );
            }
        // The merge endpoint's conflicted flag is the first value. The second value is always
        // false.
        return new DMPullRequestInfo( client().get( pullUrl + "/merge" ).path( "conflicted" ).asBoolean(), false, unfinished, builds );
    }

    @Override
    public void merge( String key, String method ) throws RemoteSystemIntegrationException
    {
        // Merges through act, at the pull request's current version.
        act( key, "merge" );
    }

    /** Declines the pull request. */
    @Override
    public void close( String key ) throws RemoteSystemIntegrationException
    {
        act( key, "decline" );
    }

    /** The commit's build status as Bitbucket Server names its states (INPROGRESS, SUCCESSFUL, FAILED). */
    @Override
    public void reportStatus( String commit, String state, String description, String url ) throws RemoteSystemIntegrationException
    {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        // pending becomes INPROGRESS and success becomes SUCCESSFUL. Any other state, null
        // included, becomes FAILED.
        status.put( "state", "pending".equals( state ) ? "INPROGRESS" : "success".equals( state ) ? "SUCCESSFUL" : "FAILED" );
        // This fixed key is how state recognises this server's own status among the commit's
        // builds.
        status.put( "key", STATUS_CONTEXT );
        status.put( "url", url );
        status.put( "description", description );
        // Posted to the build-status interface, not to the repository API.
        client().send( "POST", buildStatusUrl( commit ), status );
    }

    @Override
    public List<String> reviewers( String key ) throws RemoteSystemIntegrationException
    {
        // The reviewers' user names in the order the API lists them. A pull request with none
        // gives an empty list.
        List<String> logins = new ArrayList<String>();
        for ( JsonNode reviewer : client().get( repositoryApiUrl() + "/pull-requests/" + RemoteSystemHttpClient.encode( key ) ).path( "reviewers" ) )
            logins.add( reviewer.path( "user" ).path( "name" ).asText() );
        return logins;
    }

    /** Merges or declines (action) the pull request at the version it has now. */
    private void act( String key, String action ) throws RemoteSystemIntegrationException
    {
        String pullUrl = repositoryApiUrl() + "/pull-requests/" + RemoteSystemHttpClient.encode( key );
        // The version is read just before the POST, so the request names the version the pull
        // request has at that moment. The body is an empty JSON object.
        client().send( "POST", pullUrl + "/" + action + "?version=" + client().get( pullUrl ).path( "version" ).asInt(), "{}" );
    }

    /** The address of the commit's build statuses (the server's build-status interface). */
    private String buildStatusUrl( String commit ) throws RemoteSystemIntegrationException
    {
        return repositoryApiUrl().replaceFirst( "/rest/api/1\\.0/.*$", "" ) + "/rest/build-status/1.0/commits/" + RemoteSystemHttpClient.encode( commit );
    }
}
