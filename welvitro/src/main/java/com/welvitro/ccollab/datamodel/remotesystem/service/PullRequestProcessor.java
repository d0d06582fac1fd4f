/*
 * Connects pull requests on repository hosts with reviews in the server, in both directions, while
 * the host-specific REST calls stay in abstract methods that each host's subclass implements.
 * Event handling in subclasses runs findRelation, then reviewOf, then addCommit, addComment or
 * setStatus, and each of these reaches the host through content() and related methods. The static
 * side starts from a review instead: openPullRequests collects its open links, and processorOf
 * builds a processor for each link's system. All instance methods share engine and remoteSystem,
 * and most of them dereference remoteSystem or config(), so they need a configured system. Changes
 * are persisted by engine.saveAll at the end of addCommit and addComment.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMPullRequestInfo;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReview;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitLabProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.Strings;

/**
 * What the webhook processors of the repository-hosting services share: a pull request's review is
 * linked to it (RemoteSystemReviewRelation, key: its number or id, status: open, closed or
 * merged); each head commit of the pull request goes into the review as a changelist of the files
 * it changes against the base, on the git server of the repository's clone address; comments on
 * the pull request or its commits become comments of the remote system in the review. The
 * repository's remote system (RemoteSystemCache) gives the settings and the account the service
 * is read with; events of repositories without one are dropped. The other way round, a review's
 * end acts on its pull requests as the settings say (reviewChanged, through the host's processor).
 */
public abstract class PullRequestProcessor
{
    private static final Log log = LogFactory.getLog( PullRequestProcessor.class );

    /** A file a commit changes: its path, the path before (a renamed file's old one) and how. */
    protected static final class FileChange
    {
        final String path;
        final String previousPath;
        final ChangeType changeType;

        public FileChange( String path, String previousPath, ChangeType changeType )
        {
            this.path = path;
            // A null previous path means the file kept its name, so previousPath always holds a
            // path to read the base content from. For example, a modified a.txt gets previousPath
            // a.txt, while a rename from a.txt to b.txt keeps a.txt.
            this.previousPath = previousPath == null ? path : previousPath;
            this.changeType = changeType;
        }
    }

    /** The name of the status (check) the review's state is reported as. */
    public static final String STATUS_CONTEXT = "code-review";

    protected final Engine engine;
    /** The system of the event's repository; null when none is configured for it. */
    protected final RemoteSystem remoteSystem;

    /** The processor of an event of the repository at the web address. */
    protected PullRequestProcessor( Engine engine, String repositoryUrl )
    {
        this.engine = engine;
        // The cache maps the repository's web address to a system id. When no system is configured
        // for the address, remoteSystem stays null, and methods that read config() or
        // remoteSystem.getId() must then not be called.
        Integer remoteSystemId = RemoteSystemCache.getRemoteSystemId( engine, repositoryUrl );
        this.remoteSystem = remoteSystemId == null ? null : engine.loadEngineObjectById( RemoteSystem.class, remoteSystemId );
    }

    /** The processor of the system's pull requests (not of an event). */
    protected PullRequestProcessor( Engine engine, RemoteSystem remoteSystem )
    {
        this.engine = engine;
        this.remoteSystem = remoteSystem;
    }

    /** The file's content at the commit, read from the service. */
    protected abstract byte[] content( String path, String commit ) throws RemoteSystemIntegrationException;

    /** The pull request's state: conflicts, branch behind its base, unfinished and other builds of its head (not STATUS_CONTEXT). */
    public abstract DMPullRequestInfo state( String key ) throws RemoteSystemIntegrationException;

    /** Merges the pull request by the method (the name of the host's AutoMerge value). */
    public abstract void merge( String key, String method ) throws RemoteSystemIntegrationException;

    /** Closes (declines, abandons) the pull request. */
    public abstract void close( String key ) throws RemoteSystemIntegrationException;

    /** Reports the review's state on the commit as STATUS_CONTEXT: state pending, success or failure. */
    public abstract void reportStatus( String commit, String state, String description, String url ) throws RemoteSystemIntegrationException;

    /** The logins of the pull request's reviewers. */
    public abstract List<String> reviewers( String key ) throws RemoteSystemIntegrationException;

    protected PrRemoteSystemConfig config()
    {
        // Each call reads the system's current JSON config again, and the cast requires that
        // config to be a PrRemoteSystemConfig.
        return (PrRemoteSystemConfig) remoteSystem.getJsonConfig();
    }

    /** The client signed in as the system's account. */
    protected RemoteSystemHttpClient client() throws RemoteSystemIntegrationException
    {
        return repository().client;
    }

    /** The repository's address in the service's REST interface. */
    protected String repositoryApiUrl() throws RemoteSystemIntegrationException
    {
        return repository().apiUrl;
    }

    private RemoteSystemHosts.Repository repository() throws RemoteSystemIntegrationException
    {
        // Every call builds a new Repository, and with it a new signed-in client. So client() and
        // repositoryApiUrl() each derive their values afresh from the token and config, and a
        // malformed repository address fails here as RemoteSystemIntegrationException.
        return new RemoteSystemHosts.Repository( RemoteSystemToken.valueOf( remoteSystem.getToken() ), config() );
    }

    /** The link of the review of the pull request with the key, null when it has none. */
    protected RemoteSystemReviewRelation findRelation( String key )
    {
        List<RemoteSystemReviewRelation> relations = engine.remoteSystemReviewRelationFind( 1, null, null, remoteSystem.getId(), key, null, null );
        // Only the first relation found for this system and key is used. An empty result means the
        // pull request has no review yet, and reviewOf then creates one.
        return relations.isEmpty() ? null : relations.get( 0 );
    }

    /**
     * Whether the pull request into the branch is reviewed: the branch is one of the tracked ones
     * (comma-separated names or regular expressions, "*" for all; none given: the repository's
     * default branch).
     */
    protected boolean isTracked( String branch, String defaultBranch )
    {
        String setting = config().getBranch();
        // A setting that is null, empty or only spaces tracks just the default branch, matched by
        // exact name. For example, setting "" with default main tracks main but not dev.
        if ( Strings.isNullOrEmpty( setting ) || setting.trim().isEmpty() )
            return branch.equals( defaultBranch );
        return matches( setting, branch );
    }

    /** Whether pushes to the branch are ignored (same form as the tracked branches; none given: none). */
    protected boolean isIgnored( String branch )
    {
        String setting = config().getBranchesToIgnore();
        // Unlike isTracked, a missing setting ignores nothing. A setting of only spaces reaches
        // matches, where its one entry trims to empty and matches no branch.
        return !Strings.isNullOrEmpty( setting ) && matches( setting, branch );
    }

    private boolean matches( String setting, String branch )
    {
        // Each comma-separated entry is tried first as a literal name and then as a regular
        // expression over the whole branch name. For example, with "main, release/.*" and branch
        // release/1.2, main fails both tests, then the second entry trims to release/.* and
        // Pattern.matches accepts it. A literal name containing regex characters still matches
        // through the equality test.
        for ( String entry : setting.split( "," ) )
        {
            String name = entry.trim();
            if ( name.equals( "*" ) || name.equals( branch ) )
                return true;
            try
            {
                // Empty entries, as in "a,,b", skip the pattern test, so they never match.
                if ( !name.isEmpty() && Pattern.matches( name, branch ) )
                    return true;
            }
            catch ( PatternSyntaxException e )
            {
                // An invalid expression is only logged and the loop moves on, so one bad entry
                // does not disable the entries after it.
                log.warn( "Branch setting \"" + name + "\" of " + remoteSystem + " is no regular expression" );
            }
        }
        return false;
    }

    /** The user the remote system knows by the name on the service, else the system user. */
    protected User userOf( String remoteUser )
    {
        // The engine returns users keyed by remote system id, so this system's entry is taken. An
        // unmapped name yields null, and the system user is used instead, so unknown names still
        // get an author.
        User user = engine.findUserByRemoteSystemAndRemoteUser( remoteSystem.getId(), remoteUser ).get( remoteSystem.getId() );
        return user != null ? user : engine.userGetSystem();
    }

    /**
     * The review of the pull request: the linked one (null when it was deleted), else a new one of
     * the author with the pull request's title, linked to it.
     */
    protected Review reviewOf( RemoteSystemReviewRelation relation, String key, String title, String url, User author )
    {
        if ( relation != null )
            return relation.getReview();
        Review review = engine.reviewCreate( author, title );
        // The relation is created with status open right after the review. A later event with the
        // same key then finds it through findRelation instead of creating a second review.
        engine.remoteSystemReviewRelationCreate( review, remoteSystem, key, title, url, "open" );
        // Reviewers are read only when the setting is exactly TRUE, so a null setting counts as
        // off. This happens once, when the review is created.
        if ( Boolean.TRUE.equals( config().getAssignReviewers() ) )
            assignReviewers( review, key, author );
        return review;
    }

    /** Records the pull request's state (open, closed, merged) on its link. */
    protected void setStatus( RemoteSystemReviewRelation relation, String status )
    {
        // The relation is saved only when the status changes, so repeated events with the same
        // status cause no write. A null relation is ignored.
        if ( relation != null && !status.equals( relation.getStatus() ) )
        {
            relation.setStatus( status );
            relation.save( true );
        }
    }

    /** Whether the review holds the commit. */
    protected static boolean hasCommit( Review review, String commit )
    {
        // The commit id is compared with each changelist's SCM identifier, which is the commit id
        // that addCommit gives its head changelist.
        for ( Changelist changelist : review.getChangelists() )
            if ( commit.equals( changelist.getScmIdentifier() ) )
                return true;
        return false;
    }

    /** The reviews of the system's pull requests that hold the commit. */
    protected List<Review> reviewsWithCommit( String commit )
    {
        List<Review> reviews = new ArrayList<Review>();
        // Every relation of this system is scanned and each linked review's changelists are
        // searched, so the cost grows with the number of linked reviews. Relations whose review is
        // null are skipped.
        for ( RemoteSystemReviewRelation relation : engine.remoteSystemReviewRelationFind( 0, null, null, remoteSystem.getId(), null, null, null ) )
        {
            Review review = relation.getReview();
            if ( review != null && hasCommit( review, commit ) )
                reviews.add( review );
        }
        return reviews;
    }

    /**
     * Adds the head commit with the changed files (their content at the head, and at the base
     * as the versions before) to the review. A new review then goes on from Planning when the
     * system settings say so; a completed one is reopened when the remote system's settings
     * reopen it on updates.
     */
    protected void addCommit( Review review, boolean isNew, User author, String cloneUrl, String baseCommit, String headCommit, String description,
                              List<FileChange> files ) throws RemoteSystemIntegrationException
    {
        // The SCM is obtained for the git system, with the clone address as its only connection
        // parameter.
        Scm scm = engine.scmByServerConfiguration( ScmUtils.getScmSystemFromToken( "git" ),
                                                   ScmConnectionParameters.fromList( Collections.singletonList( cloneUrl ) ) );
        // Two changelists are created. The base one holds the before-versions and has no author.
        // The head one carries the author's login and the description, and only the head one is
        // added to the review below.
        Changelist base = engine.changelistCreate( baseCommit, scm, null, new Date(), null, "Base of: " + description, null );
        Changelist head = engine.changelistCreate( headCommit, scm, null, new Date(), author.getLogin(), description, null );
        for ( FileChange file : files )
        {
            Version previous = null;
            // Added files have no before-version. Every other change gets one in the base
            // changelist at previousPath, recorded as MODIFIED, so a renamed file's old content is
            // read from its old path at the base commit.
            if ( file.changeType != ChangeType.ADDED )
            {
                previous = engine.versionCreateWithMd5( base.getId(), null, file.previousPath, null, baseCommit, ChangeType.MODIFIED, FileSource.UNKNOWN, null );
                previous.setContent( content( file.previousPath, baseCommit ) );
            }
            Version version = engine.versionCreateWithMd5( head.getId(), null, file.path, null, headCommit, file.changeType, FileSource.UNKNOWN, null );
            // A deleted file has no content at the head, so an empty array is stored instead of
            // reading it. Every other file costs one content() call per version, which is two when
            // it has a before-version.
            version.setContent( file.changeType == ChangeType.DELETED ? new byte[0] : content( file.path, headCommit ) );
            if ( previous != null )
                version.setPreviousVersion( previous );
        }
        // A non-null result from addChangelist is an error message. The commit is then only
        // logged, and the phase handling, status report and save below still run.
        String error = review.addChangelist( head, author, true, true, true, true );
        if ( error != null )
            log.warn( "Commit " + headCommit + " was not added to review " + review.getId() + ": " + error );
        // A new review leaves Planning only when the system-wide global is on; with it off the
        // review stays where it is. Only an existing review can be reopened by an update.
        if ( isNew && engine.getSystemGlobals().getMovePullRequestReviewToInspection() )
            Workflow.finishPlanningPhase( author, review );
        else if ( !isNew )
            reopenIfSet( review, ReviewReopenTrigger.PR_UPDATE, author );
        // The status is reported after any phase change, so the commit shows the review's
        // resulting phase. For example, a review reopened into Inspection reports pending.
        reportState( review, headCommit, false );
        // One save at the end persists the changelists, versions and any phase change together.
        engine.saveAll();
    }

    /**
     * The pull request's reviewers that the server knows (by the system's user mapping, else by
     * login) and that may take part become participants of the new review in its reviewer role.
     */
    private void assignReviewers( Review review, String key, User author )
    {
        // The first possible role that is a reviewer role is used. When the review has none, no
        // one is added, but the existing assignments are still set again below.
        Role reviewer = null;
        for ( Role role : review.getPossibleRoles() )
            if ( reviewer == null && role.isReviewer() )
                reviewer = role;
        // Starting from the current assignments keeps everyone already assigned; the pull
        // request's reviewers are appended to them.
        List<Review.AssignmentInfo> infos = review.getUserAssignmentInfos();
        try
        {
            for ( String login : reviewers( key ) )
            {
                // Each login is looked up only through this system's user mapping, and the
                // participation check decides whether the result is added.
                User user = engine.findUserByRemoteSystemAndRemoteUser( remoteSystem.getId(), login ).get( remoteSystem.getId() );
                if ( reviewer != null && review.isAllowedToParticipate( user ) )
                    infos.add( new Review.AssignmentInfo( user, reviewer ) );
            }
        }
        catch ( RemoteSystemIntegrationException e )
        {
            // A failure to read the reviewers becomes a comment in the review, and whatever was
            // gathered before the failure is still assigned.
            refused( review, "The reviewers of pull request " + key + " were not read", e );
        }
        review.setAssignments( author, infos );
    }

    /**
     * Acts on the review's open pull requests as their systems' settings say, now that it moved
     * on (or was signed: signed, or deleted: deleted): reports its state on their head commit
     * ("Status check required"); merges them by the "When review completed" method once it is
     * completed (with "Wait for signature", once its signers have signed it too); closes them as
     * "When review canceled/deleted/rejected" says once it is cancelled, rejected or deleted. As
     * the web client warns (see pullRequestInfo), one with conflicts, behind its base or with
     * unfinished builds is not merged, one with builds not closed.
     */
    public static void reviewChanged( Review review, boolean signed, boolean deleted )
    {
        // The phase is read once, so every pull request of the review is handled against the same
        // phase.
        Phase phase = review.getPhase();
        for ( RemoteSystemReviewRelation relation : openPullRequests( review ) )
        {
            // openPullRequests keeps only relations whose system kind has a processor, so
            // processorOf returns non-null here.
            PullRequestProcessor processor = processorOf( review.getEngine(), relation.getRemoteSystem() );
            List<Changelist> changelists = review.getChangelists();
            // The last changelist's identifier is taken as the head commit. A review without
            // changelists reports nothing.
            if ( !changelists.isEmpty() )
                processor.reportState( review, changelists.get( changelists.size() - 1 ).getScmIdentifier(), deleted );
            String key = relation.getRemoteId();
            try
            {
                // A merge needs all of these: phase COMPLETED, not deleted, a merge action
                // configured, and either signed or no signer required. For example, a completed
                // review with Wait for signature and a signing role merges only on the call where
                // signed is true.
                if ( phase == Phase.COMPLETED && !deleted && processor.willAct( true ) && ( signed || !processor.waitsForSignature( review ) ) )
                {
                    DMPullRequestInfo state = processor.state( key );
                    // Throwing here sends the first reason found to the catch below. The pull
                    // request then stays open and the review gets a comment such as "Pull request
                    // 7 was not merged: it has conflicts".
                    if ( state.hasConflicts() || state.isBranchIsOutOfDate() || state.hasUnfinishedBuilds() )
                        throw new RemoteSystemIntegrationException( state.hasConflicts() ? "it has conflicts"
                            : state.isBranchIsOutOfDate() ? "its branch is out-of-date with the base branch" : "it has unfinished builds" );
                    // The status becomes merged only after merge returns without an exception. A
                    // failed merge leaves the relation open, so openPullRequests picks it up again
                    // on the next change.
                    processor.merge( key, processor.config().getAutoMerge() );
                    processor.setStatus( relation, "merged" );
                }
                else if ( ( deleted || phase == Phase.CANCELLED || phase == Phase.REJECTED ) && processor.willAct( false ) )
                {
                    // Any build of the head other than this server's own status blocks the close.
                    if ( processor.state( key ).hasOtherBuilds() )
                        throw new RemoteSystemIntegrationException( "it has builds" );
                    processor.close( key );
                    processor.setStatus( relation, "closed" );
                }
            }
            catch ( RemoteSystemIntegrationException e )
            {
                // For a deleted review the refusal is only logged, with no comment. The wording,
                // merged or closed, is chosen by the phase alone.
                processor.refused( deleted ? null : review, "Pull request " + key + " was not " + ( phase == Phase.COMPLETED ? "merged" : "closed" ), e );
            }
        }
    }

    /**
     * What completing (merge) or closing the review means for its open pull requests whose
     * configured action will run: whether one has conflicts, is behind its base or has unfinished
     * builds (merge), or has builds (close). A pull request that can't be read is logged and left out.
     */
    public static DMPullRequestInfo pullRequestInfo( Review review, boolean merge )
    {
        // The four flags are, in order: conflicts, branch out-of-date, unfinished builds and other
        // builds. Each is ORed over all pull requests; a merge query leaves the last one false and
        // a close query leaves the first three false. For example, two pull requests where only
        // the second has conflicts still give conflicts true.
        boolean[] found = new boolean[4];
        for ( RemoteSystemReviewRelation relation : openPullRequests( review ) )
        {
            PullRequestProcessor processor = processorOf( review.getEngine(), relation.getRemoteSystem() );
            // Pull requests whose system takes no action on this outcome are left out, since
            // nothing would be refused for them.
            if ( !processor.willAct( merge ) )
                continue;
            try
            {
                DMPullRequestInfo state = processor.state( relation.getRemoteId() );
                found[0] |= merge && state.hasConflicts();
                found[1] |= merge && state.isBranchIsOutOfDate();
                found[2] |= merge && state.hasUnfinishedBuilds();
                found[3] |= !merge && state.hasOtherBuilds();
            }
            catch ( RemoteSystemIntegrationException e )
            {
                log.warn( "Pull request " + relation.getRemoteId() + " of " + relation.getRemoteSystem() + " was not read: " + e.getMessage() );
            }
        }
        return new DMPullRequestInfo( found[0], found[1], found[2], found[3] );
    }

    /** The review's links to open pull requests of active systems of repository hosts. */
    private static List<RemoteSystemReviewRelation> openPullRequests( Review review )
    {
        List<RemoteSystemReviewRelation> relations = new ArrayList<RemoteSystemReviewRelation>();
        // An unsaved review, whose id is null, gets an empty list without a query.
        if ( review.getId() != null )
            for ( RemoteSystemReviewRelation relation : review.getEngine().remoteSystemReviewRelationFind( 0, null, review.getId(), null, null, null, "open" ) )
                if ( relation.getRemoteSystem() != null && relation.getRemoteSystem().isActive() && relation.getRemoteSystem().isIntegrationEnabled()
                     && processorOf( review.getEngine(), relation.getRemoteSystem() ) != null )
                    relations.add( relation );
        return relations;
    }

    /** The processor of the system's pull requests, null for a kind that hosts none. */
    private static PullRequestProcessor processorOf( Engine engine, RemoteSystem remoteSystem )
    {
        // GitHub webhook and GitHub polling systems both use GitHubProcessor. Any kind not listed
        // yields null.
        switch ( RemoteSystemToken.valueOf( remoteSystem.getToken() ) )
        {
            case GITHUB:
            case GITHUB_POLLING:
                return new GitHubProcessor( engine, remoteSystem );
            case GITLAB:
                return new GitLabProcessor( engine, remoteSystem );
            case BITBUCKET_SERVER:
                return new BitbucketServerProcessor( engine, remoteSystem );
            case BITBUCKET:
                return new BitbucketSaasProcessor( engine, remoteSystem );
            case AZURE_GIT:
                return new AzureGitProcessor( engine, remoteSystem );
            default:
                return null;
        }
    }

    /** Whether the configured action on completion (merge) or on cancel, delete and reject is other than "Do nothing". */
    private boolean willAct( boolean merge )
    {
        String action = merge ? config().getAutoMerge() : config().getAutoClose();
        // A null or empty action and NONE both mean do nothing; for example, AutoMerge NONE never
        // merges.
        return !Strings.isNullOrEmpty( action ) && !"NONE".equals( action );
    }

    /** Whether the merge waits for the signature: "Wait for signature" is set and a participant's role signs the review. */
    private boolean waitsForSignature( Review review )
    {
        // The result is true only when the setting is exactly TRUE and at least one assignment's
        // role is required to sign by the system globals. Assignments without a role are skipped.
        if ( !Boolean.TRUE.equals( config().getWaitForSignature() ) )
            return false;
        for ( Assignment assignment : review.getAllAssignments() )
            if ( assignment.getRole() != null && SystemGlobals.isRequiredToSign( engine, assignment.getRole() ) )
                return true;
        return false;
    }

    /** With "Status check required", reports the review's state (deleted: its deletion) on the commit. */
    private void reportState( Review review, String commit, boolean deleted )
    {
        // Without the setting, or without a commit id, nothing is sent to the host.
        if ( !Boolean.TRUE.equals( config().getStatusCheckRequired() ) || commit == null )
            return;
        Phase phase = review.getPhase();
        // Maps the phase to the host's status state: deleted, cancelled or rejected give failure,
        // completed gives success, and every other phase gives pending.
        String state = deleted || phase == Phase.CANCELLED || phase == Phase.REJECTED ? "failure" : phase == Phase.COMPLETED ? "success" : "pending";
        try
        {
            // The description carries the review id and the phase name, or Deleted. The link is
            // the external URL followed by /ui#review:id= and the id, for example
            // /ui#review:id=42.
            reportStatus( commit, state, "Review " + review.getId() + ": " + ( deleted ? "Deleted" : phase.getName() ),
                          engine.getSystemGlobals().getUrlExternal( true ) + "/ui#review:id=" + review.getId() );
        }
        catch ( RemoteSystemIntegrationException e )
        {
            // A refused report never stops the caller: it is logged and, unless the review was
            // deleted, added as a comment.
            refused( deleted ? null : review, "The review's state was not reported on commit " + commit, e );
        }
    }

    /** Logs what the host refused and shows it as a comment of the remote system in the review (none: only logged). */
    private void refused( Review review, String what, RemoteSystemIntegrationException e )
    {
        log.warn( what + " (" + remoteSystem + "): " + e.getMessage() );
        if ( review != null )
            addComment( review, RemoteSystemToken.valueOf( remoteSystem.getToken() ).getTitle(), what + ": " + e.getMessage(), null );
    }

    /**
     * The comment of the user on the service, as one of the remote system in the review's overall
     * conversation; trigger: the event by which it may reopen a completed review, null for none.
     */
    protected void addComment( Review review, String remoteUser, String text, ReviewReopenTrigger trigger )
    {
        // The comment's author is the mapped server user, or the system user, while the text keeps
        // the remote name, for example "user1 on Repo host: looks good".
        User user = userOf( remoteUser );
        Workflow.addComment( review, user, null, OverallLocator.INSTANCE, remoteUser + " on " + remoteSystem.getTitle() + ": " + text,
                             engine.conversationFindOrCreate( review, null, OverallLocator.INSTANCE ), CommentType.REMOTE_SYSTEM );
        // The comment's author is the actor when the review is reopened. Only callers that pass a
        // trigger can reopen; refused passes none.
        if ( trigger != null )
            reopenIfSet( review, trigger, user );
        // Saving at once persists each comment, even when no later save follows.
        engine.saveAll();
    }

    /** A completed review goes back to Inspection when the remote system's settings reopen it on the event. */
    private void reopenIfSet( Review review, ReviewReopenTrigger trigger, User actor )
    {
        ReopenReview reopenReview = config().getReopenReview();
        // The review must be in phase COMPLETED and the trigger must map to exactly TRUE in the
        // reopen settings. A review in any other phase, or a trigger missing from the map, is left
        // alone.
        if ( review.getPhase() == Phase.COMPLETED && reopenReview != null && Boolean.TRUE.equals( reopenReview.getProperties().get( trigger ) ) )
            Workflow.changeReviewPhase( actor, review, Phase.INSPECTING );
    }
}
