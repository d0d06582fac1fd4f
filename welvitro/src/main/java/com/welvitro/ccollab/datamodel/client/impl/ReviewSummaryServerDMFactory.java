/*
 * Turns a review's changelists into the materials one user sees, grouped by version control
 * system. buildMaterials groups changelists by system and picks each system's consolidation
 * method. It then summarises every changelist alone and, where the method calls for it, the chosen
 * changelists together. Each summary groups versions by file path, counts changed lines with a
 * text diff, and attaches the conversations on those versions. A single Conversations index, built
 * once from the review's comments, defects and assignments, is shared by every summary. The static
 * thread helpers at the end work out each conversation's first entry, per-user state and unread
 * flag.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.scm.IScmSystem;

/**
 * Builds the materials of a review as the versioned clients show them to a user: per version
 * control system the review's changelists, those of them consolidated as one (as the user's
 * consolidation method for the system says), and per changed file its line counts and its
 * conversations with the state the user and each participant gave them.
 */
public class ReviewSummaryServerDMFactory
{
    /** The status of a change that was uploaded after the user's last time in the review. */
    static final String CHANGE_NEW = "new";
    /** The status of a change that the user has had time in the review for. */
    static final String CHANGE_REVIEWED = "reviewed";

    protected final Review review;
    protected final Map<String, ScmConsolidationMethod> consolidationMethods;
    protected final User user;
    protected final String clientGuid;
    protected final int clientBuild;
    protected final String updateToken;

    /**
     * A factory for the user's view of the review; consolidationMethods: the method the user
     * chose by the id of the materials (a version control server's id; those not in it take the
     * user's preferred method, their default); clientGuid:
     * the client's host, whose own uploads carry their local paths; clientBuild and updateToken:
     * the client's build and the token of its last copy.
     */
    public ReviewSummaryServerDMFactory( Review review, Map<String, ScmConsolidationMethod> consolidationMethods, User user,
                                         String clientGuid, int clientBuild, String updateToken )
    {
        this.review = review;
        this.consolidationMethods = consolidationMethods;
        this.user = user;
        this.clientGuid = clientGuid;
        this.clientBuild = clientBuild;
        this.updateToken = updateToken;
    }

    /** The review's materials by the id of their version control server. */
    public DMReviewMaterials buildMaterials()
    {
        // A LinkedHashMap keeps systems in the order their first changelist appears in the review;
        // grouping relies on Scm equality.
        final Map<Scm, List<Changelist>> byScm = new LinkedHashMap<Scm, List<Changelist>>();
        for ( Changelist changelist : review.getChangelists() )
            byScm.computeIfAbsent( changelist.getScm(), scm -> new ArrayList<Changelist>() ).add( changelist );
        // Built once here because indexing every comment and defect is independent of the system
        // or changelist being summarised.
        final Conversations conversations = new Conversations();
        final HashMap<Integer, DMScmMaterials> materials = new HashMap<Integer, DMScmMaterials>();
        for ( Map.Entry<Scm, List<Changelist>> entry : byScm.entrySet() )
        {
            final Scm scm = entry.getKey();
            final ScmConsolidationMethod preferred = user.getPreferredScmConsolidationMethod();
            // The caller's map is keyed by the system id as a string, so the int id is converted;
            // a system missing from the map falls back to the user's preferred method.
            final ScmConsolidationMethod method = consolidationMethods.getOrDefault( String.valueOf( scm.getId() ), preferred );
            final HashMap<Integer, DMReviewSummaryChangelist> changelists = new HashMap<Integer, DMReviewSummaryChangelist>();
            final List<Changelist> consolidated = new ArrayList<Changelist>();
            for ( Changelist changelist : entry.getValue() )
            {
                // Every changelist is always summarised on its own, whatever the method, so the
                // client can show it individually even when it is also consolidated.
                changelists.put( changelist.getId(), summaryChangelist( Arrays.asList( changelist ), conversations ) );
                // CONSOLIDATE_ALL merges every changelist, while CONSOLIDATE_NON_ATOMIC merges
                // only those the system does not keep together. Any other method merges none,
                // which leaves the consolidated summary null.
                if ( method == ScmConsolidationMethod.CONSOLIDATE_ALL
                     || method == ScmConsolidationMethod.CONSOLIDATE_NON_ATOMIC && !isAtomic( scm, changelist ) )
                    consolidated.add( changelist );
            }
            // Passed alongside the merged summary so the client knows which individual changelists
            // that summary covers.
            final HashSet<Integer> consolidatedIds = new HashSet<Integer>();
            for ( Changelist changelist : consolidated )
                consolidatedIds.add( changelist.getId() );
            materials.put( scm.getId(), new DMScmMaterials( scm.getId(), scm.getTitle(), scm.getProvider(), preferred, changelists, consolidatedIds,
                                                            consolidated.isEmpty() ? null : summaryChangelist( consolidated, conversations ) ) );
        }
        return new DMReviewMaterials( materials );
    }

    /** Whether the system keeps the changelist's changes together (a system this server has no back end for counts as such). */
    private static boolean isAtomic( Scm scm, Changelist changelist )
    {
        // A null system means this server has no back end for it, which is treated as atomic, so
        // CONSOLIDATE_NON_ATOMIC never merges its changelists.
        final IScmSystem system = scm.getScmSystem();
        if ( system == null )
            return true;
        // Local (unsubmitted) and submitted changelists can differ in atomicity on the same
        // system, so the question is asked per changelist.
        return changelist.isLocal() ? system.supportsLocalAtomicChangelists() : system.supportsSubmittedAtomicChangelists();
    }

    /**
     * The changelists (the first uploaded first) shown as one: the SCM's identifier and
     * description of a single one, the authors, the latest date, a change (commit) for each, and
     * each file they change with its latest version among them.
     */
    private DMReviewSummaryChangelist summaryChangelist( List<Changelist> changelists, Conversations conversations )
    {
        final HashSet<Integer> ids = new HashSet<Integer>();
        final ArrayList<String> authors = new ArrayList<String>();
        final ArrayList<IReviewSummaryChange> changes = new ArrayList<IReviewSummaryChange>();
        final Map<String, List<Version>> byPath = new LinkedHashMap<String, List<Version>>();
        // Computed once per summary and compared with each changelist's upload time to mark its
        // change as new or reviewed.
        final long lastInReview = lastTimeInReview();
        Date date = null;
        for ( Changelist changelist : changelists )
        {
            ids.add( changelist.getId() );
            // Authors are kept in first-seen order without duplicates; a null author is skipped.
            if ( changelist.getAuthor() != null && !authors.contains( changelist.getAuthor() ) )
                authors.add( changelist.getAuthor() );
            // Ends as the latest changelist date. For example, dates of May 1 and May 3 give May 3
            // in either order.
            if ( date == null || changelist.getDate().after( date ) )
                date = changelist.getDate();
            changes.add( new DMReviewSummaryChange( String.valueOf( changelist.getId() ), changelist.getScmIdentifier(), changelist.getAuthor(),
                                                    changelist.getDate(), changelist.getComment() == null ? "" : changelist.getComment(),
                                                    changelist.getUploadedDate().getTime() > lastInReview ? CHANGE_NEW : CHANGE_REVIEWED, true ) );
            for ( Version version : changelist.getVersions() )
                byPath.computeIfAbsent( version.getFilePath(), path -> new ArrayList<Version>() ).add( version );
        }
        final ArrayList<DMReviewSummaryFile> files = new ArrayList<DMReviewSummaryFile>();
        for ( List<Version> versions : byPath.values() )
            files.add( summaryFile( versions, conversations ) );
        // Only a single changelist keeps its SCM identifier and description; a merge of three is
        // named "3 changelists" with a null identifier and description.
        final Changelist single = changelists.size() == 1 ? changelists.get( 0 ) : null;
        final String name = single != null ? single.getFormattedIdentifier() : changelists.size() + " changelists";
        final String description = single != null ? single.getComment() : null;
        return new DMReviewSummaryChangelist( ids, single == null ? null : single.getScmIdentifier(), name, description, date, authors, files,
                                              changes );
    }

    /** The end (epoch milliseconds) of the user's last time spent in the review, 0 when the user spent none. */
    private long lastTimeInReview()
    {
        long last = 0;
        for ( Activity activity : review.getActivity() )
            if ( activity.getUserId() == user.getId() )
                last = Math.max( last, ( activity.getStartSecs() + activity.getDurationSecs() ) * 1000L );
        return last;
    }

    /**
     * A file as the changelists change it (its versions among them, the first uploaded first):
     * the latest version, the change from the file before the first to the latest (deleted when
     * the latest deletes it, the first one's change when there was no file before, modified
     * over several uploads), the lines that changed, the annotation of the latest version, the
     * uploads after the first one (reworks) and the conversations about the file's versions. How
     * far the user got through the file is not recorded (null).
     */
    private DMReviewSummaryFile summaryFile( List<Version> versions, Conversations conversations )
    {
        // The list is non-empty by construction in summaryChangelist, so both the first and last
        // entries exist.
        final Version latest = versions.get( versions.size() - 1 );
        final Version before = versions.get( 0 ).getPreviousVersion();
        // DELETED on the latest version wins. Otherwise, a file with no earlier version reports
        // its first upload's type (for example ADDED even after two uploads). Otherwise several
        // uploads read as MODIFIED, and a single one keeps its own type.
        final ChangeType changeType = latest.getChangeType() == ChangeType.DELETED ? ChangeType.DELETED
            : before == null ? versions.get( 0 ).getChangeType() : versions.size() > 1 ? ChangeType.MODIFIED : latest.getChangeType();
        // The diff runs from the file before the first upload to the latest, so intermediate
        // reworks do not add to the counts.
        final int[] lines = changedLines( before, latest );
        // A deleted file has no content to upload, so only non-deleted versions without stored
        // content get this status.
        final String statusText = latest.getChangeType() != ChangeType.DELETED && !latest.isContentAvailable() ? "Content not uploaded" : null;
        final HashSet<Integer> versionIds = new HashSet<Integer>();
        for ( Version version : versions )
        {
            versionIds.add( version.getId() );
            // The previous versions are included so that conversations started on the base version
            // of a file also show under it.
            if ( version.getPreviousVersion() != null )
                versionIds.add( version.getPreviousVersion().getId() );
        }
        // A local path is offered only when the requesting client's GUID matches the host that
        // uploaded the latest version's changelist.
        final DMLocalFile localFile = clientGuid != null && clientGuid.equals( latest.getChangelist().getHostGuid() ) && latest.getLocalFilePath() != null
                                      ? new DMLocalFile( latest.getLocalFilePath() ) : null;
        return new DMReviewSummaryFile( latest.getId(), latest.getFilePath(), changeType, latest.getFileSource(), conversations.annotation( latest ),
                                        statusText, lines[0], lines[1], lines[2], versions.size() - 1, conversations.summaries( versionIds ), null,
                                        localFile );
    }

    /**
     * The lines added, modified and deleted from before (null: an empty file) to after (a
     * deleted file: empty); zeros when either content is not text or not stored.
     */
    private static int[] changedLines( Version before, Version after )
    {
        final int[] counts = new int[3];
        try
        {
            // A missing earlier version diffs as an empty file, so every line of an added file
            // counts as added.
            final List<String> beforeLines = before == null ? new ArrayList<String>() : lines( before );
            final List<String> afterLines = after.getChangeType() == ChangeType.DELETED ? new ArrayList<String>() : lines( after );
            // lines returns null for non-text or unstored content, and then all three counts stay
            // 0.
            if ( beforeLines == null || afterLines == null )
                return counts;
            for ( AbstractDelta<String> delta : DiffUtils.diff( beforeLines, afterLines ).getDeltas() )
            {
                final int removed = delta.getSource().size();
                final int added = delta.getTarget().size();
                // Each delta pairs its lines as modified up to the shorter side and counts the
                // rest as added or deleted. For example, 2 lines replaced by 5 give 3 added, 2
                // modified and 0 deleted.
                final int modified = Math.min( removed, added );
                counts[0] += added - modified;
                counts[1] += modified;
                counts[2] += removed - modified;
            }
        }
        catch ( IOException e )
        {
            // Unreadable content yields zeros rather than failing the whole summary.
            return new int[3];
        }
        return counts;
    }

    /** The lines of a text version, null for another kind of file or content that is not stored. */
    private static List<String> lines( Version version ) throws IOException
    {
        if ( !version.isContentAvailable() || version.isDocument() || version.isSpreadsheet() || version.isImage() || version.isBinary() )
            return null;
        // getContentAsLines may throw IOException, which changedLines turns into zero counts.
        return Arrays.asList( version.getContentAsLines() );
    }

    /** The review's comments and defects, grouped into the conversations they were made in (by version and location). */
    private final class Conversations
    {
        /**
         * The key is the pair of version id and locator. Arrays.asList equality compares
         * element-wise, so grouping depends on the ILocator's equals.
         */
        private final Map<List<Object>, List<Comment>> comments = new LinkedHashMap<List<Object>, List<Comment>>();
        private final Map<List<Object>, List<Defect>> defects = new LinkedHashMap<List<Object>, List<Defect>>();
        /**
         * Holds each assigned user once, in assignment order; the users are compared with equals.
         */
        private final List<User> participants = new ArrayList<User>();

        Conversations()
        {
            for ( Comment comment : review.getComments() )
                comments.computeIfAbsent( key( comment.getVersionId(), comment.getLocator() ), key -> new ArrayList<Comment>() ).add( comment );
            for ( Defect defect : review.getDefects() )
                defects.computeIfAbsent( key( defect.getVersionId(), defect.getLocator() ), key -> new ArrayList<Defect>() ).add( defect );
            for ( Assignment assignment : review.getUserAssignments() )
                if ( !participants.contains( assignment.getUser() ) )
                    participants.add( assignment.getUser() );
        }

        private List<Object> key( Integer versionId, ILocator locator )
        {
            // A null version id is kept in the key; summaries later skips such keys because they
            // belong to no file version.
            return Arrays.<Object>asList( versionId, locator );
        }

        /** The text of the version's latest annotation, null when it has none. */
        String annotation( Version version )
        {
            String text = null;
            // Comments are visited in review order and the last FILE_ANNOTATION found wins;
            // comments of other types at the annotation locator are ignored.
            for ( Comment comment : comments.getOrDefault( key( version.getId(), AnnotationLocator.INSTANCE ), new ArrayList<Comment>() ) )
                if ( comment.getType() == CommentType.FILE_ANNOTATION )
                    text = comment.getText();
            return text;
        }

        /** The conversations about the versions (annotations aside), each where it was started. */
        ArrayList<DMConversationSummary> summaries( HashSet<Integer> versionIds )
        {
            // Comment keys come first in their order, followed by keys that only have defects, so
            // each conversation appears once. contains is a linear scan over the growing list.
            final List<List<Object>> keys = new ArrayList<List<Object>>();
            for ( List<Object> key : comments.keySet() )
                keys.add( key );
            for ( List<Object> key : defects.keySet() )
                if ( !keys.contains( key ) )
                    keys.add( key );
            final ArrayList<DMConversationSummary> summaries = new ArrayList<DMConversationSummary>();
            for ( List<Object> key : keys )
            {
                final Integer versionId = (Integer) key.get( 0 );
                final ILocator locator = (ILocator) key.get( 1 );
                // This skips conversations with no version, those on versions outside this file,
                // and annotations, which are reported through annotation instead.
                if ( versionId == null || !versionIds.contains( versionId ) || locator instanceof AnnotationLocator )
                    continue;
                final List<Comment> said = comments.getOrDefault( key, new ArrayList<Comment>() );
                final List<Defect> found = defects.getOrDefault( key, new ArrayList<Defect>() );
                final int firstEntryId = firstEntryId( said, found );
                // A conversation with neither a user comment nor a defect, for example only
                // accepts, has no entry to anchor it and is left out.
                if ( firstEntryId == 0 )
                    continue;
                boolean userComment = false;
                for ( Comment comment : said )
                    userComment |= comment.getType() == CommentType.USER_COMMENT && Objects.equals( comment.getCreator(), user );
                final HashMap<Integer, UserThreadState> states = new HashMap<Integer, UserThreadState>();
                for ( User participant : participants )
                    states.put( participant.getId(), threadState( said, found, participant ) );
                // The same locator is passed in two argument positions.
                summaries.add( new DMConversationSummary( firstEntryId, locator, locator, versionId, userComment, isUnread( said, found, user ),
                                                          threadState( said, found, user ), states ) );
            }
            return summaries;
        }
    }

    /** The id of the first comment that was said or, without one, of the first defect; 0 for none. */
    static int firstEntryId( List<Comment> said, List<Defect> found )
    {
        // The first USER_COMMENT in list order is chosen, so accepts and annotations never anchor
        // a conversation.
        for ( Comment comment : said )
            if ( comment.getType() == CommentType.USER_COMMENT )
                return comment.getId();
        // Defect ids are used only when there is no user comment; 0 marks an empty conversation to
        // callers.
        return found.isEmpty() ? 0 : found.get( 0 ).getId();
    }

    /**
     * The state the user gave the conversation: that of its defects when it has some (open
     * while one is open, else tracked externally while one is, else fixed); else accepted
     * when the user accepted it after its last comment, chatting when something was said,
     * and no comment otherwise.
     */
    static UserThreadState threadState( List<Comment> said, List<Defect> found, User participant )
    {
        // Defects override comments. Any OPEN defect returns DEFECT_OPEN at once; otherwise, for
        // example FIXED plus EXTERNAL gives DEFECT_EXTERNALIZED.
        if ( !found.isEmpty() )
        {
            boolean external = false;
            for ( Defect defect : found )
            {
                if ( defect.getState() == DefectState.OPEN )
                    return UserThreadState.DEFECT_OPEN;
                external |= defect.getState() == DefectState.EXTERNAL;
            }
            return external ? UserThreadState.DEFECT_EXTERNALIZED : UserThreadState.DEFECT_FIXED;
        }
        UserThreadState state = UserThreadState.NO_COMMENT;
        // Comments are visited in order and the last relevant one decides. A user comment after
        // the participant's accept brings back CHATTING, and accepts by other users are ignored.
        for ( Comment comment : said )
            if ( comment.getType() == CommentType.USER_COMMENT )
                state = UserThreadState.CHATTING;
            else if ( comment.getType() == CommentType.ACCEPT && Objects.equals( comment.getCreator(), participant ) )
                state = UserThreadState.ACCEPTED;
        return state;
    }

    /** Whether someone else said something or found a defect after the user last read, said or found something there. */
    static boolean isUnread( List<Comment> said, List<Defect> found, User user )
    {
        // seen ends as the creation date of the user's latest comment or defect here; it stays
        // null when the user has contributed nothing.
        Date seen = null;
        for ( Comment comment : said )
            if ( Objects.equals( comment.getCreator(), user ) && ( seen == null || comment.getCreationDate().after( seen ) ) )
                seen = comment.getCreationDate();
        for ( Defect defect : found )
            if ( Objects.equals( defect.getCreator(), user ) && ( seen == null || defect.getCreationDate().after( seen ) ) )
                seen = defect.getCreationDate();
        // With seen null, any user comment from someone else counts as unread. Only USER_COMMENT
        // types are considered, so others' accepts never make a conversation unread.
        for ( Comment comment : said )
            if ( comment.getType() == CommentType.USER_COMMENT && !Objects.equals( comment.getCreator(), user )
                 && ( seen == null || comment.getCreationDate().after( seen ) ) )
                return true;
        // Any defect by someone else created after seen, or at all when seen is null, makes the
        // conversation unread.
        for ( Defect defect : found )
            if ( !Objects.equals( defect.getCreator(), user ) && ( seen == null || defect.getCreationDate().after( seen ) ) )
                return true;
        return false;
    }
}
