/*
 * Builds the review-summary data model twice for one review of a single file and checks it, first
 * per changelist and then with the SCM's uploads consolidated. The file is added in one local
 * changelist and modified in a second, each from a different host. Before either model is built,
 * the file collects an accepted comment thread, an open defect and an annotation. The factory
 * takes the review, a map of consolidation methods keyed by SCM id as a string, the viewing user
 * and a host name, and buildMaterials must run before getMaterials is read.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMConversationSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerDMFactory;
import com.welvitro.utils.Hashing;

/**
 * A file added and then changed in two local uploads: the materials show each upload with its
 * line counts, both consolidated as one for a system without atomic local changelists, and the
 * conversations about the file with the state the user gave them.
 */
class ReviewDisplayModelTest
{
    @Test
    void uploadsConsolidatedWithTheirConversations() throws Exception
    {
        // The embedded engine supplies the users, review, changelists and versions, and everything
        // below works on this one engine.
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final Scm scm = ReviewContentTest.localScm( engine );
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( alice, "Lexer" );
        final Changelist first = engine.changelistCreate( null, scm, Hashing.getGuid(), new Date(), "alice", "add", "host-1" );
        // The first round holds three lines; the second changes b to B and appends d, which gives
        // one modified line and one added line.
        final Version v1 = version( engine, first, ChangeType.ADDED, "a\nb\nc\n" );
        review.addChangelist( first, alice, false, false, true, false );
        final Changelist second = engine.changelistCreate( null, scm, Hashing.getGuid(), new Date(), "alice", "rework", "host-2" );
        final Version v2 = version( engine, second, ChangeType.MODIFIED, "a\nB\nc\nd\n" );
        review.addChangelist( second, alice, false, false, true, false );
        Workflow.addComment( review, bob, v1, new LineLocator( 2 ), "Why b?", null, CommentType.USER_COMMENT );
        Workflow.addComment( review, alice, v1, new LineLocator( 2 ), "", null, CommentType.ACCEPT );
        new Defect( engine, engine.conversationFindOrCreate( review, v2, new LineLocator( 4 ) ), bob, "d is unused" ).save( true );
        Workflow.annotateVersion( review, alice, v2, "Renamed b" );

        // An empty consolidation map keeps every changelist separate, and the host name passed is
        // the second changelist's host.
        final Map<Integer, DMScmMaterials> separate = new ReviewSummaryServerDMFactory( review, Collections.emptyMap(), alice, "host-2", 0, null )
            .buildMaterials().getMaterials();
        final DMScmMaterials byScm = separate.get( scm.getId() );
        assertEquals( Set.of(), byScm.getConsolidatedChangelistIds() );
        assertNull( byScm.getconsolidatedChangelist() );
        // Seen alone, the second upload counts a to B as one modified line and d as one added
        // line, with none deleted and no rework inside this single changelist.
        final DMReviewSummaryFile reworked = byScm.getChangelistsMap().get( second.getId() ).getFiles().get( 0 );
        assertEquals( List.of( v2.getId(), 1, 1, 0, 0 ), List.of( reworked.getLatestVersionId(), reworked.getLinesAdded(),
                                                                  reworked.getLinesModified(), reworked.getLinesDeleted(), reworked.getNumReworks() ) );
        assertEquals( "Renamed b", reworked.getAnnotation() );
        assertEquals( "/src/Lexer.java", reworked.getLocalFile().getPath(), "uploaded from the client's host" );

        // Consolidation is requested by SCM id as a string, for the same viewer but with no host.
        final DMScmMaterials consolidated = new ReviewSummaryServerDMFactory( review, Map.of( String.valueOf( scm.getId() ), ScmConsolidationMethod.CONSOLIDATE_NON_ATOMIC ),
                                                                              alice, null, 0, null ).buildMaterials().getMaterials().get( scm.getId() );
        assertEquals( ScmConsolidationMethod.CONSOLIDATE_NONE, consolidated.getDefaultConsolidationMethod(), "the user's preference" );
        final DMReviewSummaryChangelist both = consolidated.getconsolidatedChangelist();
        assertEquals( Set.of( first.getId(), second.getId() ), both.getIds() );
        final DMReviewSummaryFile file = both.getFiles().get( 0 );
        // Merged, the two uploads read as one added file: all four lines of the final text count
        // as added, none as modified, and the second upload counts as one rework.
        assertEquals( List.of( ChangeType.ADDED, 4, 0, 1 ), List.of( file.getChangeType(), file.getLinesAdded(), file.getLinesModified(), file.getNumReworks() ) );
        // Each summary is flattened to its locator, state and unread flag, so the whole ordered
        // list can be compared at once.
        final List<String> conversations = new ArrayList<String>();
        for ( DMConversationSummary conversation : file.getConversations() )
            conversations.add( conversation.getLocator() + " " + conversation.getState() + " " + conversation.isUnread() );
        assertEquals( List.of( new LineLocator( 2 ) + " ACCEPTED false", new LineLocator( 4 ) + " DEFECT_OPEN true" ), conversations );
    }

    private static Version version( Engine engine, Changelist changelist, ChangeType changeType, String text )
    {
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "src/Lexer.java", "/src/Lexer.java", null, changeType,
                                                             FileSource.UNKNOWN, null );
        version.setContent( text.getBytes( StandardCharsets.UTF_8 ) );
        return version;
    }
}
