/*
 * Turns the versioned review summary into the web client's summary and materials, writing the
 * files tables as GWT SafeHtml. An instance is bound to one review and one user. versioned()
 * builds the versioned summary on first use and caches it, so build, buildMaterials and
 * userParticipants all read the same snapshot. buildMaterials passes every changelist through
 * unversioned, which writes the table and keys each conversation row by the row it follows.
 * whyNotAllowedToHideFiles decides whether the hide checkboxes appear and sets the hide flag in
 * both results.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMConversationSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter.ColWidths;

/**
 * Builds the review summary as the web client shows it to a user, from the versioned clients'
 * summary (ReviewSummaryServerPlainTextCommentsDMFactory): the same parts, the participants'
 * e-mail addresses as contributors, and the materials with each changelist's files table rendered
 * as HTML (a table body per file with the file's row; the rows of the conversations on it, which
 * the page inserts after the row each follows, and the file rows' updates come apart).
 */
public class ReviewSummaryServerUnversionedDMFactory
{
    /** The name of the checkboxes that pick the files to hide (the web client's materials view reads them). */
    static final String HIDE_CHECKBOX_NAME = "hidecheck";

    private final Review review;
    private final User user;
    /**
     * This is never null after construction, because a null argument is replaced by an empty map.
     */
    private final Map<String, ScmConsolidationMethod> consolidationMethods;
    /**
     * The cache filled by versioned() and null until then; changes made to the review after the
     * first build are not seen.
     */
    private DMReviewSummary summary;

    /** A factory for the user's view of the review, consolidated as the methods say (by the id of the materials). */
    public ReviewSummaryServerUnversionedDMFactory( Review review, User user, Map<String, ScmConsolidationMethod> consolidationMethods )
    {
        this.review = review;
        this.user = user;
        this.consolidationMethods = consolidationMethods == null ? new HashMap<String, ScmConsolidationMethod>() : consolidationMethods;
    }

    private DMReviewSummary versioned()
    {
        // The versioned factory runs at most once per instance, and later calls return the cached
        // summary.
        if ( summary == null )
            summary = new ReviewSummaryServerPlainTextCommentsDMFactory( review, consolidationMethods, user, null, 0, null ).build();
        return summary;
    }

    /** The review summary (its materials come apart, see buildMaterials); the update token is the time of the review's last activity. */
    public DMUnversionedReviewSummary build()
    {
        final DMReviewSummary versioned = versioned();
        final ArrayList<DMUnversionedContributor> contributors = new ArrayList<DMUnversionedContributor>();
        // Contributors are identified only by e-mail, one for each user assignment, in the order
        // of the assignments.
        for ( Assignment assignment : review.getUserAssignments() )
            contributors.add( new DMUnversionedContributor( assignment.getUser().getEmail() ) );
        // Only the number of hidden versions is used here.
        final List<Integer> hidden = review.getEngine().reviewHiddenVersionIds( review );
        // The update token is the last-activity time in milliseconds as a string, or "0" when
        // there is no activity. The participants are copied into a new list, and the hide flag is
        // true when the user may hide files.
        return new DMUnversionedReviewSummary( review.getId(), String.valueOf( review.getLastActivity() == null ? 0 : review.getLastActivity().getTime() ),
                                               versioned.getRefreshInterval(), false, versioned.getGeneralInfo(), versioned.getMovingOn(),
                                               new ArrayList<DMReviewParticipant>( versioned.getParticipants() ), versioned.getTemplateChecklists(),
                                               versioned.getReviewChecklists(), versioned.hasOpenDefects(), versioned.isCommitTodo(),
                                               versioned.getOverallConversation(), versioned.getConversations(),
                                               versioned.getReviewOverview(), versioned.getWhyNotAllowedToCreateComment(),
                                               versioned.getWhyNotAllowedToCreateDefect(), versioned.getWhyNotAllowedToMarkRead(), contributors,
                                               versioned.getDefectLog(), versioned.getRemoteSystemItems(), whyNotAllowedToHideFiles( review, user ) == null,
                                               hidden.size() );
    }

    /**
     * The materials: per version control system its changelists with their files tables, the
     * conversations on files by id, and the width of the tables' columns in characters. In edit
     * mode the hidden files are listed too, each with the checkbox that hides it.
     */
    public DMUnversionedReviewMaterials buildMaterials( float changelistTableCharWidth, boolean editMode )
    {
        // The converted SCM materials, keyed by the same id that each materials object carries.
        final HashMap<Integer, DMScmMaterials> materials = new HashMap<Integer, DMScmMaterials>();
        final List<Integer> hidden = review.getEngine().reviewHiddenVersionIds( review );
        // Each changelist, and the consolidated changelist when there is one, is converted with
        // the same hidden ids and mode. The ids, names, tokens and consolidation data are carried
        // over unchanged.
        for ( DMScmMaterials scm : versioned().getMaterials() )
        {
            final HashMap<Integer, DMReviewSummaryChangelist> changelists = new HashMap<Integer, DMReviewSummaryChangelist>();
            for ( Map.Entry<Integer, DMReviewSummaryChangelist> entry : scm.getChangelistsMap().entrySet() )
                changelists.put( entry.getKey(), unversioned( entry.getValue(), hidden, editMode ) );
            materials.put( scm.getId(), new DMScmMaterials( scm.getId(), scm.getDisplayName(), scm.getToken(), scm.getDefaultConsolidationMethod(),
                                                            changelists, scm.getConsolidatedChangelistIds(),
                                                            scm.getconsolidatedChangelist() == null ? null
                                                                : unversioned( scm.getconsolidatedChangelist(), hidden, editMode ) ) );
        }
        // Every conversation of the versioned summary goes in, keyed by its id.
        final HashMap<Integer, DMConversation> fileConversations = new HashMap<Integer, DMConversation>();
        for ( DMConversation conversation : versioned().getConversations() )
            fileConversations.put( conversation.getId(), conversation );
        // The character width is rounded to the nearest integer, so 12.5 becomes 13 and 12.4
        // becomes 12.
        return new DMUnversionedReviewMaterials( materials, fileConversations, new ColWidths( Math.round( changelistTableCharWidth ) ),
                                                 whyNotAllowedToHideFiles( review, user ) == null, hidden.size() );
    }

    /** The changelist with its files table: the files the review hides stay out but in edit mode. */
    private DMUnversionedReviewSummaryChangelist unversioned( DMReviewSummaryChangelist changelist, List<Integer> hidden, boolean editMode )
    {
        // Checkboxes appear only in edit mode for a user who may hide files; the permission is
        // checked again for each changelist.
        final boolean mayHide = editMode && whyNotAllowedToHideFiles( review, user ) == null;
        // The participant columns, in the same order for the file rows and the conversation rows.
        final List<DMReviewParticipant> participants = userParticipants();
        final HashMap<String, FileModifications> modifications = new HashMap<String, FileModifications>();
        final HashSet<String> hiddenPathVersions = new HashSet<String>();
        final LinkedHashMap<String, SafeHtml> convoRows = new LinkedHashMap<String, SafeHtml>();
        final LinkedHashMap<String, SafeHtml> convoRowUpdates = new LinkedHashMap<String, SafeHtml>();
        final HashMap<Integer, SafeHtml> overallRows = new HashMap<Integer, SafeHtml>();
        final HashMap<Integer, SafeHtml> annotations = new HashMap<Integer, SafeHtml>();
        final ArrayList<DMReviewSummaryFile> files = new ArrayList<DMReviewSummaryFile>();
        int numConvos = 0;
        // The opening body counts all of the changelist's files, hidden ones included even when
        // they are left out below, so 1 gives "1 file" and 3 gives "3 files".
        final SafeHtmlBuilder table = new SafeHtmlBuilder().appendHtmlConstant( "<table><tbody><tr><td>" )
            .appendEscaped( changelist.getFiles().size() + ( changelist.getFiles().size() == 1 ? " file" : " files" ) )
            .appendHtmlConstant( "</td></tr></tbody>" );
        for ( DMReviewSummaryFile file : changelist.getFiles() )
        {
            // A file is identified by its latest version id everywhere below: in the hidden check,
            // the element ids, the checkbox value and the map keys.
            final int versionId = file.getLatestVersionId();
            final boolean isHidden = hidden.contains( versionId );
            // Hidden files are recorded as path#version, for example "src/A.java#42", even when
            // they are skipped, so the result can report that some are hidden.
            if ( isHidden )
                hiddenPathVersions.add( file.getPath() + "#" + versionId );
            // Outside hide mode a hidden file gets no row and no entries in the maps.
            if ( isHidden && !mayHide )
                continue;
            files.add( file );
            // Each of the changelist's ids is mapped to this file's latest version.
            final HashMap<Integer, Integer> byChangelist = new HashMap<Integer, Integer>();
            for ( Integer id : changelist.getIds() )
                byChangelist.put( id, versionId );
            // The key is the path, so two files with the same path keep only the later entry; the
            // string-keyed map starts empty.
            modifications.put( file.getPath(), new FileModifications( versionId, new HashMap<String, Integer>(), byChangelist ) );
            final SafeHtml annotation = annotation( file.getAnnotation() );
            annotations.put( versionId, annotation );
            // the cells after the hide checkbox and the file: the participants', then the place,
            // the line counts, the status and the notes (a file row's update replaces these)
            final SafeHtmlBuilder cells = new SafeHtmlBuilder();
            // One empty cell per participant keeps the file row aligned with the state cells of
            // the conversation rows.
            for ( int i = 0; i < participants.size(); i++ )
                cells.appendHtmlConstant( "<td class=\"participant\"></td>" );
            // The line counts are integers, so they are concatenated into the constant HTML
            // without escaping. The status text is escaped, a null shows as empty, and its cell
            // gets the id versionId-N.
            cells.appendHtmlConstant( "<td></td><td>" + file.getLinesAdded() + "</td><td>" + file.getLinesModified() + "</td><td>"
                                      + file.getLinesDeleted() + "</td><td id=\"versionId-" + versionId + "\">" )
                .appendEscaped( file.getStatusText() == null ? "" : file.getStatusText() ).appendHtmlConstant( "</td><td>" ).append( annotation )
                .appendHtmlConstant( "</td>" );
            // The file row's update is the same cells in a row of their own, keyed by version id;
            // it leaves out the checkbox and the link.
            overallRows.put( versionId, new SafeHtmlBuilder().appendHtmlConstant( "<tr>" ).append( cells.toSafeHtml() )
                .appendHtmlConstant( "</tr>" ).toSafeHtml() );
            // The row id comes from AbstractChangelistPresenter, so the id written here is the one
            // the presenter uses for this version.
            final String fileRowId = AbstractChangelistPresenter.getOverallConvoTrId( versionId );
            // Each file gets its own tbody with the id fileVersion-N, which holds the file row
            // and, once the page inserts them, its conversation rows.
            table.appendHtmlConstant( "<tbody id=\"fileVersion-" + versionId + "\"><tr id=\"" + fileRowId + "\"><td>" );
            if ( mayHide )
                table.appendHtmlConstant( "<input type=\"checkbox\" name=\"" + HIDE_CHECKBOX_NAME + "\" value=\"" + versionId + "\""
                                          + ( isHidden ? " checked" : "" ) + ">" );
            // The link points to fileToken's fragment and the path is escaped. The same cells are
            // appended here that were used for the update row above.
            table.appendHtmlConstant( "</td><td><a href=\"#" + fileToken( versionId ) + "\">" ).appendEscaped( file.getPath() )
                .appendHtmlConstant( "</a></td>" ).append( cells.toSafeHtml() ).appendHtmlConstant( "</tr>" );
            // the rows of the file's conversations come apart, each keyed by the row it follows, and
            // their updates, each keyed by its own row
            String previousRowId = fileRowId;
            for ( DMConversationSummary conversation : file.getConversations() )
            {
                // The count covers only the conversations of files shown in the table.
                numConvos++;
                final String rowId = "convo-" + versionId + "-" + conversation.getFirstEntryId();
                final SafeHtml rowCells = convoCells( conversation, participants );
                // The two leading empty cells fill the checkbox and file columns, and an unread
                // conversation's row gets the class unread.
                convoRows.put( previousRowId, new SafeHtmlBuilder().appendHtmlConstant( "<tr id=\"" + rowId + "\""
                                                                                        + ( conversation.isUnread() ? " class=\"unread\"" : "" )
                                                                                        + "><td></td><td></td>" ).append( rowCells )
                    .appendHtmlConstant( "</tr>" ).toSafeHtml() );
                // The update row carries no id and no class, so the row that is already on the
                // page keeps its own.
                convoRowUpdates.put( rowId, new SafeHtmlBuilder().appendHtmlConstant( "<tr>" ).append( rowCells ).appendHtmlConstant( "</tr>" ).toSafeHtml() );
                previousRowId = rowId;
            }
            table.appendHtmlConstant( "</tbody>" );
        }
        table.appendHtmlConstant( "</table>" );
        // The last argument is true when some files are hidden and the hiding controls are not
        // shown.
        return new DMUnversionedReviewSummaryChangelist( changelist.getIds(), changelist.getScmId(), changelist.getName(), changelist.getDescription(),
                                                        changelist.getDate(), changelist.getAuthors(), files, changelist.getChanges(), numConvos,
                                                        modifications, hiddenPathVersions, table.toSafeHtml(), convoRows, convoRowUpdates, overallRows, annotations,
                                                        !hiddenPathVersions.isEmpty() && !mayHide );
    }

    /**
     * The cells of a conversation's row after the first two (a row's update replaces these): the state each participant
     * gave it, then its place (a link to it), unread marked.
     */
    private SafeHtml convoCells( DMConversationSummary conversation, List<DMReviewParticipant> participants )
    {
        final SafeHtmlBuilder row = new SafeHtmlBuilder();
        for ( DMReviewParticipant participant : participants )
        {
            // The state is looked up by the participant's user id. A missing state or NO_COMMENT
            // shows as empty, and any other state is written in lower case with underscores turned
            // into spaces, so A_B becomes "a b".
            final UserThreadState state = conversation.getStates().get( participant.getUser().getId() );
            row.appendHtmlConstant( "<td class=\"participant\">" )
                .appendEscaped( state == null || state == UserThreadState.NO_COMMENT ? "" : state.name().toLowerCase( java.util.Locale.ROOT ).replace( '_', ' ' ) )
                .appendHtmlConstant( "</td>" );
        }
        // The link leads to the conversation's origin version and locator, while the text shows
        // its current locator. The five empty cells that follow fill the line-count, status and
        // notes columns, so the row has as many cells as a file row.
        return row.appendHtmlConstant( "<td" + ( conversation.isUnread() ? " id=\"unreadConvoId\"" : "" ) + "><a href=\"#"
                                       + WebUi.getReviewFile( review.getId(), conversation.getOriginVersionId(), conversation.getOriginLocator(), false )
                                           .getFragment() + "\">" )
            .appendEscaped( String.valueOf( conversation.getLocator() ) ).appendHtmlConstant( "</a></td><td></td><td></td><td></td><td></td><td></td>" )
            .toSafeHtml();
    }

    /** The notes cell's link: the annotation in a div, or the image that adds one. */
    private static SafeHtml annotation( String text )
    {
        // Only null produces the add-note image; an empty string gives an empty div inside the
        // link.
        if ( text == null )
            return SafeHtmlUtils.fromTrustedString( "<a href=\"javascript:;\"><img src=\"images/note-add.gif\" alt=\"Add note\" title=\"Add note\"></a>" );
        return new SafeHtmlBuilder().appendHtmlConstant( "<a href=\"javascript:;\"><div>" ).appendEscaped( text ).appendHtmlConstant( "</div></a>" )
            .toSafeHtml();
    }

    /**
     * Review 5 and version 42 give "file:review=5/version=42", which is used as the href fragment
     * of the file link.
     */
    private String fileToken( int versionId )
    {
        return "file:review=" + review.getId() + "/version=" + versionId;
    }

    /** The participants with a user, by name (the order of the participant columns of the web client's files tables). */
    private List<DMReviewParticipant> userParticipants()
    {
        // Participants without a user are dropped because convoCells reads each participant's user
        // id.
        final List<DMReviewParticipant> participants = new ArrayList<DMReviewParticipant>();
        for ( DMReviewParticipant participant : versioned().getParticipants() )
            if ( participant.getUser() != null )
                participants.add( participant );
        // The names are compared with String.compareTo, which is case-sensitive, so "Zed" sorts
        // before "amy".
        Collections.sort( participants, ( a, b ) -> a.getDisplayName().compareTo( b.getDisplayName() ) );
        return participants;
    }

    /**
     * Why the user may not hide files of the review, null when the user may: as the system's
     * settings say who (administrators, the creator, authors or all participants) and in which
     * phases.
     */
    public static String whyNotAllowedToHideFiles( Review review, User user )
    {
        final SystemGlobals globals = review.getEngine().getSystemGlobals();
        final Phase phase = review.getPhase();
        // The phase rule is checked first and applies to administrators too; any setting other
        // than PLANNING or BEFORE_COMPLETED sets no phase limit.
        switch ( globals.getHideFilesAllowedPhase() )
        {
            case PLANNING:
                if ( phase != Phase.PLANNING )
                    return "Files may be hidden only while the review is planned.";
                break;
            case BEFORE_COMPLETED:
                if ( phase.isTerminal() )
                    return "Files may not be hidden once the review is finished.";
                break;
            default:
                break;
        }
        // Administrators skip only the role rule, not the phase rule above.
        if ( user.isAdministrator() )
            return null;
        // The assignment is null when the user takes no part in the review.
        final Assignment assignment = review.getAssignmentForUser( user );
        switch ( globals.getHideFilesAllowedRole() )
        {
            case PARTICIPANTS:
                if ( assignment != null )
                    return null;
                break;
            // Under AUTHORS, an assigned author passes, and anyone else drops into the creator
            // check. CREATOR alone never admits authors, and any other setting denies everyone who
            // isn't an administrator.
            case AUTHORS:
                if ( assignment != null && assignment.getRole().isAuthor() )
                    return null;
                // fall through: the creator may, too
            case CREATOR:
                // The review's creator is compared with equals, so a null creator never matches.
                if ( user.equals( review.getCreator() ) )
                    return null;
                break;
            default:
                break;
        }
        // This is the refusal for users who pass the phase rule but not the role rule.
        return "You are not allowed to hide files of " + review.getDisplayText( false ) + ".";
    }
}
