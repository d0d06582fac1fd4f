/*
 * Handles Azure DevOps service hook events for one Git repository and acts on the pull requests of
 * its reviews through the REST interface. The event constructor keeps only the payload's
 * "resource" object and passes the repository's web address to the parent class; every event
 * method does nothing when remoteSystem is null. Event methods find the link by pull request id
 * and call addHeadCommit, which reads the last iteration and its changed files and hands them to
 * addCommit. The RemoteSystem constructor keeps an empty resource, so on it only the key-based
 * state, merge, close, reportStatus and reviewers calls have data to work with.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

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
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.PullRequestProcessor;

/**
 * Turns the service hook events of an Azure DevOps Git repository into reviews (see
 * PullRequestProcessor): pull requests into tracked branches, pushes to their branches, and
 * comments on them, read through Azure DevOps' REST interface; and reads, completes (with their
 * work items as set), abandons and reports statuses on the pull requests of ending reviews.
 */
public class AzureGitProcessor extends PullRequestProcessor
{
    /**
     * Prefix of Azure branch ref names. It is stripped to get the plain branch names that
     * isIgnored and isTracked compare, and it is used to skip tags and other refs in pushes.
     */
    private static final String HEADS = "refs/heads/";

    /**
     * The event's "resource" object, or an empty object for the RemoteSystem constructor. path()
     * on an absent field gives a missing node whose asText() is empty, so reads of absent fields
     * never throw.
     */
    private final JsonNode resource;

    /** The processor of the event (JSON as Azure DevOps sends it). */
    public AzureGitProcessor( Engine engine, String json ) throws IOException
    {
        // path() rather than get(): a body without "resource" gives a missing node, so webUrl gets
        // an empty remoteUrl instead of failing.
        this( engine, new ObjectMapper().readTree( json ).path( "resource" ) );
    }

    private AzureGitProcessor( Engine engine, JsonNode resource )
    {
        super( engine, webUrl( resource ) );
        this.resource = resource;
    }

    /** The processor of the system's pull requests (see PullRequestProcessor.reviewChanged). */
    public AzureGitProcessor( Engine engine, RemoteSystem remoteSystem )
    {
        super( engine, remoteSystem );
        // An empty node rather than null, so the helpers that read the resource get missing nodes
        // and empty strings instead of a NullPointerException.
        this.resource = new ObjectMapper().createObjectNode();
    }

    /** The repository's web address. */
    private static String webUrl( JsonNode resource )
    {
        return AzureGitUrlUtil.withoutUser( repository( resource ).path( "remoteUrl" ).asText() );
    }

    /** The repository of the event's resource (a push, a pull request, or a comment's pull request). */
    private static JsonNode repository( JsonNode resource )
    {
        // Push and pull request events carry "repository" directly, while comment events nest it
        // under "pullRequest", so the second branch serves those.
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
            // Skips refs outside refs/heads/ such as tags, branch deletions (whose new object id
            // is all zeros) and branches whose pushes are ignored. matches() needs the whole id to
            // be zeros, so an empty id does not count as a deletion.
            if ( !ref.startsWith( HEADS ) || update.path( "newObjectId" ).asText().matches( "0+" ) || isIgnored( ref.substring( HEADS.length() ) ) )
                continue;
            // Asks for active pull requests whose source is this full ref name. The ref goes
            // encoded into the query, and the "value" array of the answer is walked.
            for ( JsonNode pull : client().get( repositoryApiUrl() + "/pullrequests?searchCriteria.status=active&searchCriteria.sourceRefName="
                                                + RemoteSystemHttpClient.encode( ref ) + "&" + AzureGitEasyAddHelper.API_VERSION ).path( "value" ) )
            {
                // A push only extends reviews already linked; a pull request without a link gets
                // no review here, unlike in processPullRequestCreate.
                RemoteSystemReviewRelation relation = findRelation( pull.path( "pullRequestId" ).asText() );
                if ( relation != null )
                    addHeadCommit( pull, relation );
            }
        }
    }

    /** A new pull request into a tracked branch gets its review with the head commit. */
    public void processPullRequestCreate( String json ) throws RemoteSystemIntegrationException
    {
        // The relation is null for a pull request with no link yet. addHeadCommit then passes
        // relation == null on to addCommit.
        if ( remoteSystem != null )
            addHeadCommit( resource, findRelation( resource.path( "pullRequestId" ).asText() ) );
    }

    /** A pull request updated from a branch whose pushes are not ignored has its review take the head commit. */
    public void processPullRequestUpdate( String json ) throws RemoteSystemIntegrationException
    {
        // The source ref loses refs/heads/ only at its start, because the regex is anchored.
        // Unlike processPush, the pull request is taken from the event itself, not from a query.
        if ( remoteSystem != null && !isIgnored( resource.path( "sourceRefName" ).asText().replaceFirst( "^" + HEADS, "" ) ) )
            addHeadCommit( resource, findRelation( resource.path( "pullRequestId" ).asText() ) );
    }

    /** A completed or abandoned pull request's link records "merged" or "closed". */
    public void processPullRequestClose( String json )
    {
        // Any status other than "completed", for example "abandoned", records "closed".
        if ( remoteSystem != null )
            setStatus( findRelation( resource.path( "pullRequestId" ).asText() ), "completed".equals( resource.path( "status" ).asText() ) ? "merged" : "closed" );
    }

    /** A reactivated pull request's link is open again, and its review takes the head commit. */
    public void processPullRequestReopen( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        RemoteSystemReviewRelation relation = findRelation( resource.path( "pullRequestId" ).asText() );
        // The status is set before the head commit is added, so the link is open again even when
        // addHeadCommit returns early for an untracked target or a missing review.
        setStatus( relation, "open" );
        addHeadCommit( resource, relation );
    }

    /** A comment on a pull request goes to its review. */
    public void processPullRequestCommentCreate( String json )
    {
        if ( remoteSystem == null )
            return;
        // Comment events hold the pull request under "pullRequest", not at the top of the
        // resource.
        RemoteSystemReviewRelation relation = findRelation( resource.path( "pullRequest" ).path( "pullRequestId" ).asText() );
        JsonNode comment = resource.path( "comment" );
        // Comments on pull requests without a linked review are dropped. The author is passed as
        // the Azure uniqueName, and the trigger is COMMENT, not the COMMIT_COMMENT that
        // AzureGitConfig switches off.
        if ( relation != null && relation.getReview() != null )
            addComment( relation.getReview(), comment.path( "author" ).path( "uniqueName" ).asText(), comment.path( "content" ).asText(),
                        ReviewReopenTrigger.COMMENT );
    }

    @Override
    protected byte[] content( String path, String commit ) throws RemoteSystemIntegrationException
    {
        // Reads the file's raw bytes at an exact commit. The path gets back the leading slash that
        // addHeadCommit strips, and versionType=commit makes version a commit id rather than a
        // branch name.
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
        // The default branch is read from the event's repository and stripped of refs/heads/, so
        // isTracked compares plain branch names on both sides.
        String defaultBranch = repository( resource ).path( "defaultBranch" ).asText().replaceFirst( "^" + HEADS, "" );
        if ( !isTracked( pull.path( "targetRefName" ).asText().replaceFirst( "^" + HEADS, "" ), defaultBranch ) )
            return;
        String id = pull.path( "pullRequestId" ).asText();
        User author = userOf( pull.path( "createdBy" ).path( "uniqueName" ).asText() );
        // The pull request's web address is built from the repository's web address plus its id,
        // not taken from the payload.
        String url = webUrl( resource ) + "/pullrequest/" + id;
        Review review = reviewOf( relation, id, pull.path( "title" ).asText(), url, author );
        // When reviewOf gives no review, nothing is fetched from Azure.
        if ( review == null )
            return;
        String pullUrl = repositoryApiUrl() + "/pullRequests/" + id + "/iterations";
        // The iterations of the pull request are read once, and the last one stands for its
        // current state.
        JsonNode iterations = client().get( pullUrl + "?" + AzureGitEasyAddHelper.API_VERSION ).path( "value" );
        // With no iterations there is no head commit, so nothing is added.
        if ( iterations.size() == 0 )
            return;
        // Example: with three iterations, index 2 is read.
        JsonNode iteration = iterations.path( iterations.size() - 1 );
        String head = iteration.path( "sourceRefCommit" ).path( "commitId" ).asText();
        // Stops when the review already holds this head, so repeated events for the same commit
        // add nothing.
        if ( hasCommit( review, head ) )
            return;
        List<FileChange> files = new ArrayList<FileChange>();
        // $compareTo=0 compares the iteration with the common commit, so the list holds the whole
        // change of the pull request rather than only the latest push, up to 2000 entries.
        for ( JsonNode change : client().get( pullUrl + "/" + iteration.path( "id" ).asText() + "/changes?$compareTo=0&$top=2000&"
                                              + AzureGitEasyAddHelper.API_VERSION ).path( "changeEntries" ) )
        {
            // Folder entries carry no content to diff and are skipped.
            if ( change.path( "item" ).path( "isFolder" ).asBoolean() )
                continue;
            String type = change.path( "changeType" ).asText();
            // Leading slashes are dropped, matching the slash that content() adds back, and
            // originalPath becomes the old path when present. The change type is text: one
            // containing "add" is ADDED, otherwise one containing "delete" is DELETED, and
            // anything else, such as "rename" alone, is MODIFIED.
            files.add( new FileChange( change.path( "item" ).path( "path" ).asText().replaceFirst( "^/", "" ),
                                       change.has( "originalPath" ) ? change.path( "originalPath" ).asText().replaceFirst( "^/", "" ) : null,
                                       type.contains( "add" ) ? ChangeType.ADDED : type.contains( "delete" ) ? ChangeType.DELETED : ChangeType.MODIFIED ) );
        }
        // The repository web address goes in as the repository address, the common commit as the
        // base and the head as the new commit. The message reads, for example, "Pull request 42:
        // Fix login".
        addCommit( review, relation == null, author, webUrl( resource ),
                   iteration.path( "commonRefCommit" ).path( "commitId" ).asText(), head, "Pull request " + id + ": " + pull.path( "title" ).asText(), files );
    }

    /**
     * Azure DevOps' merge status "conflicts" is a conflict (it tells of no branch behind its base);
     * the statuses of the last merged source commit are its builds, pending ones unfinished.
     */
    @Override
    public DMPullRequestInfo state( String key ) throws RemoteSystemIntegrationException
    {
        JsonNode pull = pullRequest( key );
        boolean unfinished = false, builds = false;
        // Statuses are read on lastMergeSourceCommit, the source commit of the pull request's last
        // merge, rather than on the head of the latest iteration.
        for ( JsonNode build : client().get( repositoryApiUrl() + "/commits/" + RemoteSystemHttpClient.encode( pull.path( "lastMergeSourceCommit" )
            .path( "commitId" ).asText() ) + "/statuses?" + AzureGitEasyAddHelper.API_VERSION ).path( "value" ) )
            if ( !STATUS_CONTEXT.equals( build.path( "context" ).path( "name" ).asText() ) )
            {
                builds = true;
                // A single pending status makes the whole set unfinished; other states such as
                // failed count only as builds.
                unfinished |= "pending".equals( build.path( "state" ).asText() );
            }
        // Only mergeStatus "conflicts" counts as a conflict, and the second flag is always false.
        return new DMPullRequestInfo( "conflicts".equals( pull.path( "mergeStatus" ).asText() ), false, unfinished, builds );
    }

    /**
     * Completes the pull request at its last source commit by the merge strategy the method names
     * (NO_FAST_FORWARD: noFastForward, ...), with its work items when "Auto close related work
     * items" is set.
     */
    @Override
    public void merge( String key, String method ) throws RemoteSystemIntegrationException
    {
        StringBuilder strategy = new StringBuilder();
        // Turns the enum-style name into camel case: NO_FAST_FORWARD splits into no, fast and
        // forward and becomes noFastForward, while SQUASH becomes squash.
        for ( String word : method.toLowerCase( Locale.ROOT ).split( "_" ) )
            strategy.append( strategy.length() == 0 ? word : Character.toUpperCase( word.charAt( 0 ) ) + word.substring( 1 ) );
        Map<String, Object> options = new LinkedHashMap<String, Object>();
        options.put( "mergeStrategy", strategy.toString() );
        // Boolean.TRUE.equals treats a null setting as false.
        options.put( "transitionWorkItems", Boolean.TRUE.equals( config().getCloseWorkItems() ) );
        Map<String, Object> update = new LinkedHashMap<String, Object>();
        update.put( "status", "completed" );
        // The lastMergeSourceCommit object read just before is sent back as it is, which ties the
        // completion to that source commit.
        update.put( "lastMergeSourceCommit", pullRequest( key ).path( "lastMergeSourceCommit" ) );
        update.put( "completionOptions", options );
        patch( key, update );
    }

    /** Abandons the pull request. */
    @Override
    public void close( String key ) throws RemoteSystemIntegrationException
    {
        patch( key, Collections.singletonMap( "status", "abandoned" ) );
    }

    /** The commit's status as Azure DevOps names its states (failure: failed). */
    @Override
    public void reportStatus( String commit, String state, String description, String url ) throws RemoteSystemIntegrationException
    {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        // success becomes succeeded and failure becomes failed; any other state, such as pending,
        // is sent unchanged.
        status.put( "state", "success".equals( state ) ? "succeeded" : "failure".equals( state ) ? "failed" : state );
        status.put( "description", description );
        status.put( "targetUrl", url );
        // The context name is the STATUS_CONTEXT that state() filters out, so these reports never
        // count as builds there.
        status.put( "context", Collections.singletonMap( "name", STATUS_CONTEXT ) );
        client().send( "POST", repositoryApiUrl() + "/commits/" + RemoteSystemHttpClient.encode( commit ) + "/statuses?" + AzureGitEasyAddHelper.API_VERSION, status );
    }

    @Override
    public List<String> reviewers( String key ) throws RemoteSystemIntegrationException
    {
        List<String> logins = new ArrayList<String>();
        // Reviewers are returned by uniqueName, the same field used for comment and pull request
        // authors, in the order the service lists them.
        for ( JsonNode reviewer : pullRequest( key ).path( "reviewers" ) )
            logins.add( reviewer.path( "uniqueName" ).asText() );
        return logins;
    }

    private JsonNode pullRequest( String key ) throws RemoteSystemIntegrationException
    {
        // The key is the pull request id, encoded into the path.
        return client().get( repositoryApiUrl() + "/pullrequests/" + RemoteSystemHttpClient.encode( key ) + "?" + AzureGitEasyAddHelper.API_VERSION );
    }

    /** Updates the pull request (PATCH, sent as a POST that overrides its method). */
    private void patch( String key, Object update ) throws RemoteSystemIntegrationException
    {
        try
        {
            // A failure to write the update map as JSON surfaces as a
            // RemoteSystemIntegrationException that names the pull request.
            client().post( repositoryApiUrl() + "/pullrequests/" + RemoteSystemHttpClient.encode( key ) + "?" + AzureGitEasyAddHelper.API_VERSION,
                           new ObjectMapper().writeValueAsString( update ), Collections.singletonMap( "X-HTTP-Method-Override", "PATCH" ) );
        }
        catch ( IOException e )
        {
            throw new RemoteSystemIntegrationException( "Can't write the update of pull request " + key + ": " + e.getMessage(), e );
        }
    }
}
