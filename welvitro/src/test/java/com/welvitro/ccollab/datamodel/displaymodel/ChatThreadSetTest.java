/*
 * Builds a review with two uploads of one file and three conversations, then checks where the
 * review's conversation set and a ChatThreadSetFactory place each thread on the newer version.
 * Line numbers are traced through the two texts. The overall conversation has no version and keeps
 * no line.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.utils.Hashing;

/**
 * Conversations on the first upload of a file are carried on to the rework: a line moves with the
 * lines inserted above it, a replaced line goes to the line that replaced it, and a line that
 * differs only in case stays when capitalization is ignored.
 */
class ChatThreadSetTest
{
    @Test
    void linesCarriedOnToTheRework() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final Scm scm = engine.scmByServerConfiguration( NoneSystem.INSTANCE, ScmConnectionParameters.fromList( Collections.emptyList() ) );
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        // v1 has the lines one, two, three, four. v2 inserts zero and half above them, replaces
        // two with NEW and TWO, and keeps three and four.
        final Version v1 = upload( engine, review, alice, ChangeType.ADDED, "one\ntwo\nthree\nfour\n" );
        final Version v2 = upload( engine, review, alice, ChangeType.MODIFIED, "zero\nhalf\none\nNEW\nTWO\nthree\nfour\n" );
        // Both line comments are placed on v1 after v2 has already been uploaded.
        Workflow.addComment( review, alice, v1, new LineLocator( 3 ), "three?", null, CommentType.USER_COMMENT );
        Workflow.addComment( review, alice, v1, new LineLocator( 2 ), "two?", null, CommentType.USER_COMMENT );
        Workflow.addComment( review, alice, null, OverallLocator.INSTANCE, "Looks fine", null, CommentType.USER_COMMENT );

        // Each thread is rendered as origin line > current line @ version, and overall threads as
        // a plain word, so one list compares both order and placement.
        final List<String> current = new ArrayList<String>();
        for ( ChatThread thread : review.getConversations().getAllThreads( true ) )
            current.add( thread.isOverall() ? "overall" : thread.getOriginLocation() + ">" + thread.getLocator() + "@" + ( thread.getVersion().equals( v2 ) ? "v2" : "v1" ) );
        assertEquals( List.of( new LineLocator( 3 ) + ">" + new LineLocator( 6 ) + "@v2", new LineLocator( 2 ) + ">" + new LineLocator( 4 ) + "@v2",
                               "overall" ), current );
        // Asked for v1, the set still finds both line threads; the overall thread is not counted.
        assertEquals( 2, review.getConversations().getThreadsForVersion( v1 ).size() );

        final LogicalFileHistory history = review.getCanonicalLogicalFileHistory( v1 );
        final ChatThreadSetFactory factory = new ChatThreadSetFactory( review );
        assertEquals( new LineLocator( 5 ), factory.mapLocator( DMDiffViewerOptions.create( false, true, false ), new LineLocator( 2 ),
                                                                history.getLogicalVersion( v1 ), history.getCurrent() ) );
        // The first thread carried onto the current version is the three? conversation, and it
        // still names v1 as its origin.
        final ChatThread carried = factory.getThreadSet( history, null ).getThreadsForVersion( history.getCurrent() ).get( 0 );
        assertEquals( List.of( "three?" ), List.of( carried.getComments().get( 0 ).getText() ) );
        assertEquals( v1, carried.getOriginVersion() );
    }

    /**
     * Each upload gets its own changelist with a random GUID but the same path, so the review sees
     * them as successive versions of one file.
     */
    private static Version upload( Engine engine, Review review, User user, ChangeType changeType, String text )
    {
        final Changelist changelist = engine.changelistCreate( null, engine.scmByServerConfiguration( NoneSystem.INSTANCE,
            ScmConnectionParameters.fromList( Collections.emptyList() ) ), Hashing.getGuid(), new Date(), "alice", "upload", null );
        final Version version = engine.versionCreateWithMd5( changelist.getId(), null, "src/Parser.java", null, null, changeType, FileSource.UNKNOWN,
                                                             null );
        version.setContent( text.getBytes( StandardCharsets.UTF_8 ) );
        review.addChangelist( changelist, user, false, false, true, false );
        return version;
    }
}
