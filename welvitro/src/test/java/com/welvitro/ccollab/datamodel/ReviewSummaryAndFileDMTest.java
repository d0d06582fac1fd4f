/*
 * Builds a small review in an embedded engine, with assigned roles, one version, comments and a
 * defect, then runs it through the server-side DM factories and ConvertUtility to check the
 * summary and file objects that the JSON API hands to clients. Each test first writes through
 * Engine, Review and Workflow and only then builds the DM objects, so the factories see the
 * finished state. The first test rebuilds the summary after cancelling the review to watch the
 * write permissions change. The second uses the upload helper to give one path two versions and
 * checks how a line conversation follows an inserted line.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerPlainTextCommentsDMFactory;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtility;
import com.welvitro.collaborator.json.interfaces.review.conversation.Conversation;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewFile;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewParticipant;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummary;
import com.welvitro.utils.Hashing;

/**
 * A review with an author and a reviewer, a file and conversations, as the JSON API sends its
 * summary and its file (the DM factories' result through ConvertUtility); once it is cancelled,
 * nothing can be written in it.
 */
class ReviewSummaryAndFileDMTest
{
    @Test
    void summaryAndFileAsTheClientsGetThem() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( alice, "Lexer" );
        // Both start null and are filled by the loop; if several roles match, the last one wins,
        // and a role that is both author and reviewer is taken as author because that branch is
        // tested first.
        Role author = null;
        Role reviewer = null;
        for ( Role role : review.getPossibleRoles() )
            if ( role.isAuthor() )
                author = role;
            else if ( role.isReviewer() )
                reviewer = role;
        // Assignments are set by alice, the creator; the participants check below expects exactly
        // these two users, each ACTIVE in the role given here.
        review.setAssignments( alice, Arrays.asList( new Review.AssignmentInfo( alice, author ), new Review.AssignmentInfo( bob, reviewer ) ) );
        final Changelist changelist = engine.changelistCreate( null, ReviewContentTest.localScm( engine ), Hashing.getGuid(), new Date(), "alice", "add",
                                                               "host-1" );
        // An ADDED version whose content is the two lines a and b, so the line locators 1 and 2
        // below each point at a real line.
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "src/Lexer.java", "/src/Lexer.java", null, ChangeType.ADDED,
                                                             FileSource.UNKNOWN, null );
        version.setContent( "a\nb\n".getBytes( StandardCharsets.UTF_8 ) );
        review.addChangelist( changelist, alice, false, false, true, false );
        // This comment has no version, so it lands on the review's overall conversation and not on
        // the file's, which the file check near the end relies on.
        Workflow.addComment( review, bob, null, OverallLocator.INSTANCE, "Looks <b>fine</b>", null, CommentType.USER_COMMENT );
        Workflow.addComment( review, bob, version, new LineLocator( 2 ), "Why b?", null, CommentType.USER_COMMENT );
        Workflow.addDefect( review, bob, version, new LineLocator( 1 ), "a is unused", null );

        // The summary is built for alice as the viewing user, so the read marks and permissions
        // checked below are hers.
        final DMReviewSummary dmSummary = new ReviewSummaryServerPlainTextCommentsDMFactory( review, Collections.emptyMap(), alice, null, 11300, null )
            .build();
        // The DM object is readied with initAfterDeserialize before ConvertUtility reads it, the
        // same order the file object follows below.
        dmSummary.initAfterDeserialize();
        final ReviewSummary summary = ConvertUtility.getReviewSummary( dmSummary, 11300 );
        assertEquals( review.getId(), summary.getReviewId() );
        assertEquals( "Lexer", summary.getGeneralInfo().getTitle() );
        // A TreeSet of name, role system name and assignment state makes the check independent of
        // the order in which participants come back.
        final Set<String> participants = new TreeSet<String>();
        for ( ReviewParticipant participant : summary.getReviewParticipants() )
            participants.add( participant.getDisplayName() + " " + participant.getRole().getSystemName() + " " + participant.getAssignmentState() );
        assertEquals( Set.of( alice.getDisplayName() + " Author ACTIVE", bob.getDisplayName() + " Reviewer ACTIVE" ), participants );
        assertEquals( "Looks <b>fine</b>", summary.getOverallConversation().getComments().get( 0 ).getText(), "plain text, as written" );
        assertFalse( summary.getOverallConversation().getComments().get( 0 ).getMarkedRead(), "alice has not read bob's comment" );
        assertEquals( "src/Lexer.java", summary.getDefectLogEntrys().get( 0 ).getFilePath() );
        assertEquals( "OPEN", summary.getDefectLogEntrys().get( 0 ).getDefectSummary().getState() );
        assertTrue( summary.getOpenDefects() );
        assertTrue( summary.getAllowsNewConversations() );
        assertNull( summary.getWhyNotAllowedToCreateComment() );
        assertTrue( summary.getReviewMovingOn().getAuthorRole() );
        assertEquals( "Author", summary.getReviewMovingOn().getAuthorRoleName() );
        assertNull( summary.getReviewMovingOn().getWhyNotAllowedToAnnotate(), "alice, the creator, may annotate her review" );
        // Only bob counts as a contributor: he wrote every comment and the defect, while alice
        // only created the review and assigned it.
        assertEquals( List.of( bob.getId() ), summary.getContributors().stream().map( contributor -> contributor.getId() ).toList() );

        // The file view is built for alice from the version's canonical file history in
        // DiffViewerDisplayMode.ALL, so every version of the one file is listed.
        final DMReviewFile dmFile = new ReviewFileServerPlainTextCommentsDMFactory( alice, review, version, review.getCanonicalLogicalFileHistory( version ),
                                                                                    null, 11300, null, null, DiffViewerDisplayMode.ALL ).build();
        dmFile.initAfterDeserialize();
        final ReviewFile file = ConvertUtility.getReviewFile( dmFile );
        // The name is the last segment of the path src/Lexer.java.
        assertEquals( "Lexer.java", file.getName() );
        assertEquals( "ADDED", file.getChangeType() );
        assertEquals( List.of( version.getId() ), file.getVersions().stream().map( dmVersion -> dmVersion.getId() ).toList() );
        assertEquals( 0, file.getUpstreamVersions().size() );
        assertEquals( version.getId(), file.getDefaultVersionId() );
        assertEquals( version.getId(), file.getDefaultPrevVersionId(), "an added file has nothing before it" );
        final List<String> conversations = new ArrayList<String>();
        for ( Conversation conversation : file.getConversations() )
            conversations.add( conversation.getOriginLocator().getLineNumber() + " " + conversation.getUserThreadState() + " "
                               + conversation.getComments().size() + " " + conversation.getDefects().size() );
        assertEquals( List.of( "1 DEFECT_OPEN 0 1", "2 CHATTING 1 0" ), conversations, "in the order of their places, as the file view's list takes them" );
        assertTrue( file.getOverallConversation().getComments().isEmpty(), "nobody wrote about the file as a whole" );

        // The cancelled summary is built by a new factory after the phase change, so it reads the
        // review in its cancelled state.
        Workflow.changeReviewPhase( alice, review, Phase.CANCELLED );
        final ReviewSummary cancelled = ConvertUtility.getReviewSummary( new ReviewSummaryServerPlainTextCommentsDMFactory( review, Collections.emptyMap(),
                                                                                                                            alice, null, 11300, null ).build(),
                                                                         11300 );
        assertFalse( cancelled.getAllowsNewConversations() );
        // The refusal reason is free text; the check only needs the word cancelled in it.
        assertTrue( cancelled.getWhyNotAllowedToCreateComment().contains( "cancelled" ) );
        assertNotNull( cancelled.getGeneralInfo().getWhyNotAllowedToCancel(), "a cancelled review can't be cancelled again" );
        assertNotNull( cancelled.getGeneralInfo().getWhyNotAllowedToReopen(), "only a completed review is reopened" );
    }

    /**
     * A file uploaded twice: the last commit mode shows the later upload against the earlier one,
     * and a line conversation started on the earlier upload has its place on both.
     */
    @Test
    void reworkedFileShowsTheLastCommit() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        // Both uploads use the same path src/Parser.java, so they join one logical file history;
        // the first holds the lines a, b and c.
        final Version first = upload( engine, review, alice, ChangeType.ADDED, "a\nb\nc\n" );
        // The second inserts z at the top, pushing a, b and c down by one line each.
        final Version second = upload( engine, review, alice, ChangeType.MODIFIED, "z\na\nb\nc\n" );
        Workflow.addComment( review, alice, first, new LineLocator( 2 ), "b?", null, CommentType.USER_COMMENT );

        // Built for the second upload in MOST_RECENT mode, the view compares the latest upload
        // with the one just before it.
        final ReviewFile file = ConvertUtility.getReviewFile( new ReviewFileServerPlainTextCommentsDMFactory( alice, review, second,
            review.getCanonicalLogicalFileHistory( second ), null, 11300, null, null, DiffViewerDisplayMode.MOST_RECENT ).build() );
        assertEquals( List.of( first.getId(), second.getId() ), List.of( file.getDefaultPrevVersionId(), file.getDefaultVersionId() ) );
        assertEquals( "ADDED", file.getChangeType(), "added in the review, whatever its reworks changed" );
        final Set<String> places = new TreeSet<String>();
        file.getConversations().get( 0 ).getLocators().forEach( place -> places.add( place.getVersionId() + ":" + place.getLocator().getLineNumber() ) );
        assertEquals( Set.of( first.getId() + ":2", second.getId() + ":3" ), places, "the line moved down by the inserted one" );
    }

    /**
     * Uploads text as a new changelist holding one version of src/Parser.java and adds it to the
     * review, returning that version; every call makes a separate changelist, and its author
     * string is always alice whatever user is passed.
     */
    private static Version upload( Engine engine, Review review, User user, ChangeType changeType, String text )
    {
        final Changelist changelist = engine.changelistCreate( null, ReviewContentTest.localScm( engine ), Hashing.getGuid(), new Date(), "alice", "",
                                                               null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "src/Parser.java", null, null, changeType, FileSource.UNKNOWN,
                                                             null );
        version.setContent( text.getBytes( StandardCharsets.UTF_8 ) );
        review.addChangelist( changelist, user, false, false, true, false );
        return version;
    }
}
