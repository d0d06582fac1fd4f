package com.welvitro.ccollab.datamodel.remotesystem.github;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReview;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.Strings;

/**
 * Turns the webhook events of a GitHub repository into reviews. The repository's remote system
 * (found by the repository's address, see RemoteSystemCache) gives the settings: the API token the
 * server reads the repository with, the webhook secret, the branches whose pull requests are
 * reviewed, the branches whose pushes are ignored, and which events reopen a completed review.
 * A pull request's review is linked to it (RemoteSystemReviewRelation, key: its number, status:
 * open, closed or merged); each head commit of the pull request goes into the review as a
 * changelist of the files it changes against the merge base. Comments on the pull request or its
 * commits become comments of the review. Events of repositories without a remote system are
 * dropped.
 */
public class GitHubProcessor
{
    private static final Log log = LogFactory.getLog( GitHubProcessor.class );

    private final Engine engine;
    private final JsonNode payload;
    /** The system of the event's repository; null when none is configured for it. */
    private final RemoteSystem remoteSystem;

    /** The processor of the event (JSON as GitHub sends it). */
    public GitHubProcessor( Engine engine, String json ) throws IOException
    {
        this.engine = engine;
        this.payload = new ObjectMapper().readTree( json );
        Integer remoteSystemId = RemoteSystemCache.getRemoteSystemId( engine, payload.path( "repository" ).path( "html_url" ).asText() );
        this.remoteSystem = remoteSystemId == null ? null : engine.loadEngineObjectById( RemoteSystem.class, remoteSystemId );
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
        String expected = "sha1=" + GitHubPollingService.hmacSha1( config().getSecretToken(), json );
        return signature != null && MessageDigest.isEqual( expected.getBytes( StandardCharsets.UTF_8 ), signature.getBytes( StandardCharsets.UTF_8 ) );
    }

    /** GitHub's test event after a webhook is made: logged. */
    public void processPing( String json )
    {
        log.info( "GitHub webhook " + payload.path( "hook_id" ).asText() + " of " + repositoryName() + " works"
                  + ( remoteSystem == null ? ", but no remote system is configured for the repository" : "" ) );
    }

    /**
     * A pull request into a tracked branch that is opened, reopened or gets new commits has its
     * review (made on the first event) take the head commit; a completed review is reopened when
     * the settings say so for updates. A closed pull request's link records "merged" or "closed".
     */
    public void processPullRequest( String json ) throws RemoteSystemIntegrationException
    {
        if ( remoteSystem == null )
            return;
        JsonNode pull = payload.path( "pull_request" );
        String action = payload.path( "action" ).asText();
        RemoteSystemReviewRelation relation = findRelation( pull.path( "number" ).asText() );
        if ( "closed".equals( action ) )
        {
            if ( relation != null )
            {
                relation.setStatus( pull.path( "merged" ).asBoolean() ? "merged" : "closed" );
                relation.save( true );
            }
            return;
        }
        if ( !"opened".equals( action ) && !"reopened".equals( action ) && !"synchronize".equals( action ) )
            return;
        if ( !matchesBranches( config().getBranch(), pull.path( "base" ).path( "ref" ).asText(), true ) )
            return;
        if ( "synchronize".equals( action ) && matchesBranches( config().getBranchesToIgnore(), pull.path( "head" ).path( "ref" ).asText(), false ) )
            return;
        if ( relation != null && !"open".equals( relation.getStatus() ) )
        {
            relation.setStatus( "open" );
            relation.save( true );
        }
        addHeadCommit( pull, relation );
    }

    /**
     * New commits on a branch that is not ignored go into the reviews of the open pull requests
     * from that branch.
     */
    public void processPush( String json ) throws RemoteSystemIntegrationException
    {
        String ref = payload.path( "ref" ).asText();
        if ( remoteSystem == null || !ref.startsWith( "refs/heads/" ) || payload.path( "deleted" ).asBoolean() )
            return;
        String branch = ref.substring( "refs/heads/".length() );
        if ( matchesBranches( config().getBranchesToIgnore(), branch, false ) )
            return;
        String owner = payload.path( "repository" ).path( "owner" ).path( "login" ).asText();
        for ( JsonNode pull : client().getAllPages( repositoryApiUrl() + "/pulls?state=open&per_page=100&head="
                                                    + RemoteSystemHttpClient.encode( owner + ":" + branch ) ) )
        {
            RemoteSystemReviewRelation relation = findRelation( pull.path( "number" ).asText() );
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
        String commitId = comment.path( "commit_id" ).asText();
        for ( RemoteSystemReviewRelation relation : engine.remoteSystemReviewRelationFind( 0, null, null, remoteSystem.getId(), null, null, null ) )
        {
            Review review = relation.getReview();
            if ( review == null )
                continue;
            for ( Changelist changelist : review.getChangelists() )
                if ( commitId.equals( changelist.getScmIdentifier() ) )
                {
                    addComment( review, comment, ReviewReopenTrigger.COMMIT_COMMENT );
                    break;
                }
        }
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
        JsonNode pull = payload.has( "pull_request" ) ? payload.path( "pull_request" ) : payload.path( "issue" );
        if ( payload.has( "issue" ) && !pull.has( "pull_request" ) )
            return;
        RemoteSystemReviewRelation relation = findRelation( pull.path( "number" ).asText() );
        if ( relation != null && relation.getReview() != null )
            addComment( relation.getReview(), payload.path( "comment" ), ReviewReopenTrigger.COMMENT );
    }

    private PrRemoteSystemConfig config()
    {
        return (PrRemoteSystemConfig) remoteSystem.getJsonConfig();
    }

    private String repositoryName()
    {
        return payload.path( "repository" ).path( "full_name" ).asText();
    }

    private String repositoryApiUrl()
    {
        return GitHubEasyAddHelper.getApiUrl( remoteSystem.getServer() ) + "/repos/" + repositoryName();
    }

    private RemoteSystemHttpClient client()
    {
        return RemoteSystemHttpClient.bearer( config().getApiToken() );
    }

    private RemoteSystemReviewRelation findRelation( String number )
    {
        List<RemoteSystemReviewRelation> relations = engine.remoteSystemReviewRelationFind( 1, null, null, remoteSystem.getId(), number, null, null );
        return relations.isEmpty() ? null : relations.get( 0 );
    }

    /**
     * Whether the branch is one of the setting's comma-separated names or regular expressions
     * ("*" for all). An empty setting means the repository's default branch when it lists the
     * tracked branches, none when it lists the ignored ones.
     */
    private boolean matchesBranches( String setting, String branch, boolean emptyMeansDefault )
    {
        if ( Strings.isNullOrEmpty( setting ) || setting.trim().isEmpty() )
            return emptyMeansDefault && branch.equals( payload.path( "repository" ).path( "default_branch" ).asText() );
        for ( String entry : setting.split( "," ) )
        {
            String name = entry.trim();
            if ( name.equals( "*" ) || name.equals( branch ) )
                return true;
            try
            {
                if ( !name.isEmpty() && Pattern.matches( name, branch ) )
                    return true;
            }
            catch ( PatternSyntaxException e )
            {
                log.warn( "Branch setting \"" + name + "\" of " + remoteSystem + " is no regular expression" );
            }
        }
        return false;
    }

    /** The user the remote system knows by the GitHub login, else the system user. */
    private User userOf( String login )
    {
        User user = engine.findUserByRemoteSystemAndRemoteUser( remoteSystem.getId(), login ).get( remoteSystem.getId() );
        return user != null ? user : engine.userGetSystem();
    }

    /**
     * Puts the pull request's head commit into its review, made with the link when there is
     * none yet (and moved on from Planning when the system settings say so). A completed review
     * that gets a new commit is reopened when the remote system's settings say so.
     */
    private void addHeadCommit( JsonNode pull, RemoteSystemReviewRelation relation ) throws RemoteSystemIntegrationException
    {
        User author = userOf( pull.path( "user" ).path( "login" ).asText() );
        Review review;
        boolean created = relation == null;
        if ( created )
        {
            review = engine.reviewCreate( author, pull.path( "title" ).asText() );
            engine.remoteSystemReviewRelationCreate( review, remoteSystem, pull.path( "number" ).asText(), pull.path( "title" ).asText(),
                                                      pull.path( "html_url" ).asText(), "open" );
        }
        else
            review = relation.getReview();
        if ( review == null )
            return;

        String headSha = pull.path( "head" ).path( "sha" ).asText();
        for ( Changelist changelist : review.getChangelists() )
            if ( headSha.equals( changelist.getScmIdentifier() ) )
                return;
        JsonNode compare = client().get( repositoryApiUrl() + "/compare/" + RemoteSystemHttpClient.encode( pull.path( "base" ).path( "sha" ).asText() )
                                         + "..." + RemoteSystemHttpClient.encode( headSha ) );
        String baseSha = compare.path( "merge_base_commit" ).path( "sha" ).asText();
        Scm scm = engine.scmByServerConfiguration( ScmUtils.getScmSystemFromToken( "git" ),
            ScmConnectionParameters.fromList( Collections.singletonList( payload.path( "repository" ).path( "clone_url" ).asText() ) ) );
        Changelist base = engine.changelistCreate( baseSha, scm, null, new Date(), null, "Merge base of pull request #" + pull.path( "number" ).asText(), null );
        Changelist head = engine.changelistCreate( headSha, scm, null, new Date(), pull.path( "user" ).path( "login" ).asText(),
                                                   "Pull request #" + pull.path( "number" ).asText() + ": " + pull.path( "title" ).asText(), null );
        for ( JsonNode file : compare.path( "files" ) )
        {
            String status = file.path( "status" ).asText();
            String path = file.path( "filename" ).asText();
            String previousPath = file.has( "previous_filename" ) ? file.path( "previous_filename" ).asText() : path;
            Version previous = null;
            if ( !"added".equals( status ) )
            {
                previous = engine.versionCreateWithMd5( base.getId(), null, previousPath, null, baseSha, ChangeType.MODIFIED, FileSource.UNKNOWN, null );
                previous.setContent( content( previousPath, baseSha ) );
            }
            ChangeType changeType = "added".equals( status ) ? ChangeType.ADDED : "removed".equals( status ) ? ChangeType.DELETED : ChangeType.MODIFIED;
            Version version = engine.versionCreateWithMd5( head.getId(), null, path, null, headSha, changeType, FileSource.UNKNOWN, null );
            version.setContent( changeType == ChangeType.DELETED ? new byte[0] : content( path, headSha ) );
            if ( previous != null )
                version.setPreviousVersion( previous );
        }
        String error = review.addChangelist( head, author, true, true, true, true );
        if ( error != null )
            log.warn( "Commit " + headSha + " of " + repositoryName() + " was not added to review " + review.getId() + ": " + error );
        if ( created && engine.getSystemGlobals().getMovePullRequestReviewToInspection() )
            Workflow.finishPlanningPhase( author, review );
        else if ( !created )
            reopenIfSet( review, ReviewReopenTrigger.PR_UPDATE, author );
        engine.saveAll();
    }

    /** The file's content at the commit (GitHub's contents interface, Base64). */
    private byte[] content( String path, String sha ) throws RemoteSystemIntegrationException
    {
        StringBuilder url = new StringBuilder( repositoryApiUrl() ).append( "/contents" );
        for ( String segment : path.split( "/" ) )
            url.append( '/' ).append( RemoteSystemHttpClient.encode( segment ) );
        JsonNode file = client().get( url.append( "?ref=" ).append( RemoteSystemHttpClient.encode( sha ) ).toString() );
        return Base64.getMimeDecoder().decode( file.path( "content" ).asText() );
    }

    /** The comment as one of the remote system in the review's overall conversation, by its author. */
    private void addComment( Review review, JsonNode comment, ReviewReopenTrigger trigger )
    {
        User user = userOf( comment.path( "user" ).path( "login" ).asText() );
        Conversation conversation = engine.conversationFindOrCreate( review, null, OverallLocator.INSTANCE );
        String text = comment.path( "user" ).path( "login" ).asText() + " on GitHub: " + comment.path( "body" ).asText();
        if ( comment.has( "path" ) && !comment.path( "path" ).isNull() )
            text = comment.path( "path" ).asText() + ": " + text;
        Workflow.addComment( review, user, null, OverallLocator.INSTANCE, text, conversation, CommentType.REMOTE_SYSTEM );
        reopenIfSet( review, trigger, user );
        engine.saveAll();
    }

    /** A completed review goes back to Inspection when the remote system's settings reopen it on the event. */
    private void reopenIfSet( Review review, ReviewReopenTrigger trigger, User actor )
    {
        ReopenReview reopenReview = config().getReopenReview();
        if ( review.getPhase() == Phase.COMPLETED && reopenReview != null && Boolean.TRUE.equals( reopenReview.getProperties().get( trigger ) ) )
            Workflow.changeReviewPhase( actor, review, Phase.INSPECTING );
    }
}
