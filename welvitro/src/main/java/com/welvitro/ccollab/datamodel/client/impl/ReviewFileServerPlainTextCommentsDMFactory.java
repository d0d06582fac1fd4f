/*
 * Assembles one DMReviewFile for a user from the file's logical history in a review. build titles
 * and converts every version, and collects the file's conversations through a
 * ConversationServerDMFactory, which also gathers contributors and permission reasons.
 * defaultVersions picks the pair of versions shown first, and changeType sums up how the review
 * changes the file. The factory holds only its constructor arguments; build creates fresh helpers
 * each time it runs.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.FileHistoryChangesHelper;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;

/**
 * Builds a file of a review as the versioned clients show it to a user (its diff viewer): the
 * file's versions in the review and those it is compared with, the two versions shown first, its
 * conversations with the comments' text as written (plain text, not formatted as HTML), the
 * version control system it comes from, and what the user may not do in it.
 */
public class ReviewFileServerPlainTextCommentsDMFactory
{
    private final User user;
    private final Review review;
    private final Version version;
    private final LogicalFileHistory history;
    private final String clientGuid;
    private final int clientBuild;
    private final DMDiffViewerOptions diffViewerOptions;
    private final DiffViewerDisplayMode displayMode;

    /**
     * A factory for the user's view of the version's file in the review: history: the file's
     * history in the review (Review.getCanonicalLogicalFileHistory); clientGuid: the client's host,
     * whose own uploads carry their local paths; clientBuild and updateToken: the client's build
     * and the token of its last copy; diffViewerOptions: how lines are compared when
     * conversations are carried on to other versions (null: as they are); displayMode: which
     * versions are shown first.
     */
    public ReviewFileServerPlainTextCommentsDMFactory( User user, Review review, Version version, LogicalFileHistory history, String clientGuid,
                                                       int clientBuild, String updateToken, DMDiffViewerOptions diffViewerOptions,
                                                       DiffViewerDisplayMode displayMode )
    {
        this.user = user;
        this.review = review;
        this.version = version;
        this.history = history;
        this.clientGuid = clientGuid;
        this.clientBuild = clientBuild;
        this.diffViewerOptions = diffViewerOptions;
        this.displayMode = displayMode;
    }

    /**
     * The review file: its versions uploaded to the review (titled by upload) and those before
     * the review they are compared with, the latest version of each path of the review, the
     * conversations about the file (each started on one of its versions, with its place on every
     * version), the conversation about the asked version as a whole apart (placed, like a started
     * one, on every version, since the viewer may show another one), and the two versions
     * shown first (see defaultVersions), and the automatic links and defect custom fields of the
     * review's template (ServerDMFactory.newReviewTemplate).
     */
    public DMReviewFile build()
    {
        // One instance serves the whole build, so its contributor list covers every conversation
        // and defect built below.
        final ConversationServerDMFactory parts = new ConversationServerDMFactory( review, user, clientGuid, clientBuild );
        final ArrayList<DMVersion> versions = new ArrayList<DMVersion>();
        final ArrayList<DMVersion> upstreamVersions = new ArrayList<DMVersion>();
        final HashMap<Integer, DMVersion> byId = new HashMap<Integer, DMVersion>();
        final List<LogicalVersion> uploaded = history.getUploadedVersions();
        for ( LogicalVersion logicalVersion : history.getVersions() )
        {
            final Version real = logicalVersion.getRealVersion();
            // An index of -1 means the version predates the review, which decides both its title
            // and its list. Example: the third upload with SCM version 42 is titled Upload 3 (42);
            // a base version without an SCM version is titled Before review.
            final int upload = uploaded.indexOf( logicalVersion );
            final String scmVersion = real.getFormattedScmVersion();
            final String title = ( upload < 0 ? "Before review" : "Upload " + ( upload + 1 ) )
                                 + ( scmVersion == null || scmVersion.isEmpty() ? "" : " (" + scmVersion + ")" );
            final DMVersion dmVersion = parts.version( real, title );
            // Indexed by real version id, so the two versions shown first can be found among those
            // already built.
            byId.put( real.getId(), dmVersion );
            ( upload < 0 ? upstreamVersions : versions ).add( dmVersion );
        }
        final HashMap<String, Integer> reviewPathVersionIds = new HashMap<String, Integer>();
        // When two latest versions share a path, the later one in the list wins.
        for ( Version latest : review.getMostRecentVersions() )
            reviewPathVersionIds.put( latest.getFilePath(), latest.getId() );

        final ChatThreadSetFactory threads = new ChatThreadSetFactory( review );
        DMConversation overall = null;
        // Filled below, then sorted by each conversation's locator on the asked version.
        // Conversations with no place there, such as annotations on other versions or overall
        // ones, come last.
        final ArrayList<DMConversation> conversations = new ArrayList<DMConversation>();
        for ( ChatThread thread : threads.getThreadSet( history, diffViewerOptions ).getAllThreads( false ) )
        {
            final DMConversation conversation = parts.conversation( thread, history.getVersions(), threads, diffViewerOptions );
            // Only the whole-file thread started on the asked version is held apart; whole-file
            // threads of other versions stay in the list.
            if ( thread.isFileOverall() && version.equals( thread.getOriginVersion() ) )
                overall = conversation;
            else
                conversations.add( conversation );
        }
        // The web client's conversation list takes them in the order of their places on the asked version.
        conversations.sort( Comparator.comparing( ( DMConversation conversation ) -> conversation.getLocator( version.getId() ),
                                                  Comparator.nullsLast( Comparator.naturalOrder() ) ) );
        // With no such thread, an empty conversation is made and its origin locator is copied onto
        // every version of the history, in place through getLocators, so the client can show it
        // beside any version.
        if ( overall == null )
        {
            overall = parts.emptyConversation( version );
            for ( LogicalVersion other : history.getVersions() )
                overall.getLocators().put( other.getRealVersion().getId(), overall.getOriginLocator() );
        }

        // shown[0] is the left version and shown[1] the right; both are looked up in byId, so they
        // must be versions of this history.
        final LogicalVersion[] shown = defaultVersions();
        // The current version must have a changelist with an SCM for the DMScm to be built.
        final Changelist changelist = history.getCurrent().getRealVersion().getChangelist();
        final DMScm scm = new DMScm( changelist.getScm().getTitle(), changelist.getScm().getProvider() );
        final FileHistoryChangesHelper changes = new FileHistoryChangesHelper();
        // Change information is sent only when initialize accepts the review, version, user and
        // display mode; otherwise the client gets null.
        final DMFileChangeInformation changeInformation = changes.initialize( review, version, user, displayMode )
            ? changes.generateFileChangesInformation() : null;
        // Computed once and passed twice: as a yes/no (null means comments are allowed) and as the
        // reason itself.
        final String whyNotComment = parts.whyNotAllowedToCreateComment();
        final ReviewTemplate template = review.getTemplate();
        // Without a template, the client gets empty automatic-link and defect-field lists instead
        // of null.
        final DMReviewTemplate dmTemplate = template == null ? null : ServerDMFactory.newReviewTemplate( user, template, false, clientBuild );
        return new DMReviewFile( review.getId(), FilenameUtils.getName( history.getFilePath() ), review.getEngine().getSystemGlobals().getMinimumRefreshInterval(),
                                 changeType(), scm, versions, upstreamVersions, reviewPathVersionIds, byId.get( shown[0].getRealVersion().getId() ),
                                 byId.get( shown[1].getRealVersion().getId() ), changeInformation,
                                 dmTemplate == null ? new ArrayList<DMAutomaticLink>() : dmTemplate.getAutomaticLinks(), diffViewerOptions, null, overall,
                                 conversations, dmTemplate == null ? new ArrayList<DMCustomField>() : dmTemplate.getDefectCustomFields(), review.getDisplayText( false ), whyNotComment == null, whyNotComment,
                                 parts.whyNotAllowedToCreateDefect(), parts.whyNotAllowedToMarkRead(), review.getNoChangelistAttachMessage( user, null ),
                                 parts.getContributors() );
    }

    /**
     * How the review changes the file: deleted when its latest version deletes it, as the first
     * upload changed it when there is no file before the review, else modified over several
     * uploads or as the single upload changed it.
     */
    private ChangeType changeType()
    {
        // A deletion in the latest version wins over everything else. Example: a base, then Upload
        // 1 and Upload 2, gives MODIFIED. With no base, the first upload's own type is returned,
        // whatever later uploads did.
        final ChangeType latest = history.getChangeType( history.getCurrent() );
        if ( latest == ChangeType.DELETED )
            return ChangeType.DELETED;
        if ( history.getBase() == null )
            return history.getChangeType( history.getFirst() );
        // An existing file changed by more than one upload is always MODIFIED; a single upload
        // keeps its own type.
        return history.getUploadedVersions().size() > 1 ? ChangeType.MODIFIED : latest;
    }

    /**
     * The versions shown first, the one on the left and the one on the right: on the right the
     * asked version (the latest upload when the asked one is a version before the review); on the
     * left, as the display mode says, the first upload (first vs. last), the version the right one
     * is compared with (the last commit, a chosen commit), or the file before the review (all
     * changes and the other modes). Without a version to compare with, the right one is on the
     * left too.
     */
    private LogicalVersion[] defaultVersions()
    {
        LogicalVersion right = history.getLogicalVersion( version );
        // A version not in the history, or one from before the review, falls back to the current
        // version.
        if ( right == null || !history.getUploadedVersions().contains( right ) )
            right = history.getCurrent();
        LogicalVersion left;
        // A null mode is treated as ALL, which takes the default branch.
        switch ( displayMode == null ? DiffViewerDisplayMode.ALL : displayMode )
        {
            case FIRST_UPLOADED_LAST_UPLOADED:
                left = history.getFirst();
                break;
            case MOST_RECENT:
            case COMMITS:
                left = history.getPrevious( right );
                break;
            default:
                left = history.getBase();
                break;
        }
        // When no left version is found, for example when the default modes meet a file with no
        // base, both sides show the right version.
        return new LogicalVersion[] { left == null ? right : left, right };
    }
}
