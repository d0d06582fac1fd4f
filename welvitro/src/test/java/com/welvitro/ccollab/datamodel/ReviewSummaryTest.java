/*
 * Builds a review with two assigned users, two changelists of one file, a comment, a defect and
 * timed activity, then checks the figures engine.reviewGetSummary computes: time per assignment,
 * version and line counts, and defect rates. The activity total is cross-checked against
 * engine.activityTotalDuration and the defect counts against DefectEnumeratorHelper. The engine
 * comes from a shared manager and is handed back at the end.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.report.detailreport.DefectEnumeratorHelper;

/** The figures of a review with a defect that its detail report shows. */
class ReviewSummaryTest
{
    @Test
    void summaryOfAReviewWithADefect() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        // The last argument picks the role; the activity checks below count bob's time as a
        // reviewer's and alice's not.
        new Assignment( engine, review, alice, 2 ).save( true );
        new Assignment( engine, review, bob, 3 ).save( true );
        final Changelist first = engine.changelistCreate( "r1", ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        final Changelist second = engine.changelistCreate( "r2", ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        engine.versionCreateWithMd5( first.getId(), null, "Parser.java", null, "1", ChangeType.ADDED, FileSource.UNKNOWN, null )
              .setContent( "a\nb\n".getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
        // The rework has three lines, a, c and d, so b is replaced by c and d.
        final Version reworked = engine.versionCreateWithMd5( second.getId(), null, "Parser.java", null, "2", ChangeType.MODIFIED,
                                                              FileSource.UNKNOWN, null );
        reworked.setContent( "a\nc\nd\n".getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
        // Both adds must return null, the success value checked here, before the figures below
        // mean anything.
        assertEquals( null, review.addChangelist( first, alice, true, false, false, false ) );
        assertEquals( null, review.addChangelist( second, alice, true, false, true, false ) );
        Workflow.addComment( review, bob, reworked, new LineLocator( 3 ), "Leaks the reader", null, CommentType.USER_COMMENT );
        new Defect( engine, engine.conversationFindOrCreate( review, reworked, new LineLocator( 3 ) ), bob, "Close it" ).save( true );
        // Marking the conversation read changes its state for alice but, as checked below, adds no
        // comment.
        Workflow.markConversationRead( review, alice, reworked, new LineLocator( 3 ), null );
        Workflow.registerUserActivity( bob, review, "Web UI" );
        // Shifting every activity row back 600 seconds makes bob's first registration look ten
        // minutes old, so his next registration spans about 600000 ms; at this point bob's row is
        // the only one.
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            statement.executeUpdate( "UPDATE activity SET activity_lastdate = activity_lastdate - INTERVAL '600' SECOND" );
        }
        Workflow.registerUserActivity( bob, review, "Web UI" );
        // alice registers only once, so her time is close to zero but still counted in the total.
        Workflow.registerUserActivity( alice, review, "Web UI" );

        final ReviewSummary summary = engine.reviewGetSummary( review );
        assertEquals( Arrays.asList( alice, bob ), Arrays.asList( summary.getAssignments()[0].getUser(), summary.getAssignments()[1].getUser() ) );
        // Index 1 is bob, as the assignment order checked above shows; the window from 600000 to
        // below 610000 ms leaves ten seconds for the test's own run time.
        final long bobMs = summary.getManMsByAssignment()[1];
        assertTrue( bobMs >= 600_000 && bobMs < 610_000, "bob's ten minutes: " + bobMs );
        assertEquals( bobMs, summary.getReviewerActivityMs(), "alice's time is an author's" );
        assertEquals( bobMs + summary.getManMsByAssignment()[0], summary.getTotalActivityMs() );
        // activityTotalDuration counts seconds over all time with a null code, so it equals the
        // total in ms divided by 1000 with truncation, e.g. 600450 ms gives 600.
        assertEquals( summary.getTotalActivityMs() / 1000,
                      engine.activityTotalDuration( new Date( 0 ), new Date( System.currentTimeMillis() + 1000 ), null ).longValue(), "all codes" );
        assertTrue( summary.getLastActivityDate() != null && summary.getWallClockDurationMs() >= 0 );
        assertEquals( 1, summary.getNumComments(), "the mark of reading is no comment" );
        // Two versions exist in all, but only the rework and its changelist are current.
        assertEquals( Arrays.asList( 2, 1, 1 ), Arrays.asList( summary.getNumTotalVersions(), summary.getNumCurrentVersions(),
                                                               summary.getNumCurrentChangelists() ) );
        // The true figures add both versions, 2 plus 3 lines and 2 plus 2 changed, while the false
        // figures take only the current one, 3 lines of which c and d changed.
        assertEquals( Arrays.asList( 3L, 5L, 2L, 4L ), Arrays.asList( summary.getLocTotal( false ), summary.getLocTotal( true ),
                                                                  summary.getLocChanged( false ), summary.getLocChanged( true ) ),
                      "b changed into c and d" );
        // One defect over 3 current lines gives 1000 / 3, about 333.33 defects per thousand lines.
        assertEquals( 1000 / 3.0, summary.getDefectsPerKLocTotal( false ), 1e-9 );
        final DefectEnumeratorHelper defects = new DefectEnumeratorHelper();
        defects.initialize( summary.getDefects() );
        assertEquals( Arrays.asList( 1, 1, 0 ), Arrays.asList( defects.getTotalCount(), defects.getOpenedCount(), defects.getFixedCount() ) );
        // This review is the only one made, so it holds the biggest id.
        assertEquals( review.getId(), engine.reviewGetBiggestId() );
        manager.putBack( engine, true );
    }
}
