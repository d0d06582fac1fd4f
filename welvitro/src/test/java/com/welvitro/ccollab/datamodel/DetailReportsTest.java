/*
 * Checks report data built from a fresh engine: a review's summary counts and its PDF details, the
 * materials summary table, the columns of a review list report, a user's activity inside a time
 * window, and who must sign a review. Each test acquires an engine from the shared manager in
 * ReviewContentTest, creates users, reviews, changelists and file versions through it, asserts on
 * the reports, then puts the engine back. servletContext supplies the attribute store the PDF
 * report needs. rows drains and closes a query stream.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.controllers.UserActivity;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnPhaseName;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewTitle;
import com.welvitro.ccollab.dynreport.impl.review.ReviewListReport;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportMaterialsSummary;
import com.welvitro.html.table.DataTable;
import com.welvitro.pdf.PDFReviewDetails;

/** The review detail report of a review archive, the user detail report's activity of a user, and the rows of a review list report. */
class DetailReportsTest
{
    /** A servlet context that holds attributes, as the report engine is kept in it. */
    private static ServletContext servletContext()
    {
        // Backs both proxied attribute calls, so a value set during the report can be read back
        // later.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance( DetailReportsTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                                                        ( proxy, method, args ) -> {
                                                            if ( method.getName().equals( "getAttribute" ) )
                                                                return attributes.get( args[ 0 ] );
                                                            if ( method.getName().equals( "setAttribute" ) )
                                                                return attributes.put( (String) args[ 0 ], args[ 1 ] );
                                                            // Any other ServletContext method fails the test at
                                                            // once instead of returning a silent null.
                                                            throw new UnsupportedOperationException( method.getName() );
                                                        } );
    }

    private static List<Object[]> rows( IQueryResultStream stream )
    {
        final List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // read gives null at the end, which ends the loop.
            for ( Object[] row = stream.read(); row != null; row = stream.read() )
                rows.add( row );
        }
        finally
        {
            // In finally so the stream is closed even when a read throws.
            stream.close();
        }
        return rows;
    }

    /**
     * A review with a source file and a web page: the summary counts the page as a URL (not as
     * code), and the archive's PDF lists who opened the file under the file activity.
     */
    @Test
    void reviewDetailsOfAnArchiveShowFileActivityAndUrls() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        bob.setRealName( "Bob Reviewer" );
        bob.save();
        final Review review = engine.reviewCreate( alice, "Parser" );
        new Assignment( engine, review, alice, 2 ).save( true );
        new Assignment( engine, review, bob, 3 ).save( true );
        final Changelist changelist = engine.changelistCreate( "r1", ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        final Version file = engine.versionCreateWithMd5( changelist.getId(), null, "src/Parser.java", null, "1", ChangeType.ADDED, FileSource.UNKNOWN, null );
        file.setContent( "a\nb\n".getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
        // A version whose path is a web address and whose revision is null, which the summary
        // counts as a URL version rather than as code.
        final Version page = engine.versionCreateWithMd5( changelist.getId(), null, "https://example.org/spec", null, null, ChangeType.ADDED,
                                                          FileSource.UNKNOWN, null );
        page.setContent( "https://example.org/spec".getBytes( java.nio.charset.StandardCharsets.UTF_8 ) );
        // Adding the changelist is expected to return null.
        assertEquals( null, review.addChangelist( changelist, alice, true, false, false, false ) );
        new Defect( engine, engine.conversationFindOrCreate( review, page, new LineLocator( 1 ) ), bob, "Broken link" ).save( true );
        // Only the source file is recorded as opened, and the PDF later names the user who opened
        // it.
        engine.userVersionActionCreate( bob, review, file );

        final ReviewSummary summary = engine.reviewGetSummary( review );
        // One URL version, one current URL version and one code version: the page counts as the
        // first two, the source file as the third.
        assertEquals( Arrays.asList( 1, 1, 1 ), Arrays.asList( summary.getNumUrlVersions(), summary.getNumCurrentUrlVersions(), summary.getNumCodeVersions() ) );
        // One defect over one URL gives 1.0.
        assertEquals( 1.0, summary.getDefectsPerURL( true ), 1e-9 );
        // The defect lies on the page, so the code-per-KLoC figure stays 0.
        assertEquals( 0.0, summary.getDefectsPerKLocTotal( true ), 1e-9, "the page's defect is no code defect" );
        assertEquals( 1, file.findAllUserVersionActions().size() );
        assertTrue( page.findAllUserVersionActions().isEmpty() );
        assertNull( review.getDefects().get( 0 ).getSeverity(), "no Severity field" );
        // The user is a participant but did not create the review, and the review is still listed
        // for them.
        assertEquals( Arrays.asList( review ), engine.allReviewDataFromUser( 10, bob.getId() ), "a participant's review" );

        final File pdf = new PDFReviewDetails( review, alice, servletContext() ).computePdfFile();
        final String text;
        // try-with-resources closes the PDF document once its text has been read.
        try ( PDDocument document = PDDocument.load( pdf ) )
        {
            text = new PDFTextStripper().getText( document );
        }
        // The extracted text is the failure message, so a failing run shows what the PDF did hold.
        assertTrue( text.contains( "Overall File Activity" ) && text.contains( "src/Parser.java" ) && text.contains( "Bob Reviewer" ), text );
        manager.putBack( engine, true );
    }

    /** The materials summary counts the changelist of the latest version, then both changelists of the file's two versions. */
    @Test
    void materialsSummaryCountsAllChangelists() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        // Two changelists, r1 and r2, each carrying a version of the same path, revisions 1 and 2,
        // and each added to the review.
        for ( String revision : new String[] { "1", "2" } )
        {
            final Changelist changelist = engine.changelistCreate( "r" + revision, ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
            engine.versionCreateWithMd5( changelist.getId(), null, "src/Parser.java", null, revision, ChangeType.MODIFIED, FileSource.UNKNOWN, null );
            assertEquals( null, review.addChangelist( changelist, alice, true, false, false, false ) );
        }
        final ReviewDetailReportMaterialsSummary section = new ReviewDetailReportMaterialsSummary();
        section.initialize( engine, review, engine.reviewGetSummary( review ), false, false );
        final Map<String, Object> tables = new HashMap<String, Object>();
        // Fills the map with the section's tables, keyed by name.
        section.printToBirt( tables );
        final Object[] row = (Object[]) ( (DataTable) tables.get( "lofStatisticsDataTable" ) ).getRows().get( 0 );
        // The first value counts the changelist of the latest version, which is 1. The second
        // counts both changelists behind the file's two versions, which is 2.
        assertEquals( Arrays.asList( "Num Changelists", 1, 2 ), Arrays.asList( row ) );
        manager.putBack( engine, true );
    }

    /** A review list report gives the value of its shown column, though a hidden (sorting) column comes before it. */
    @Test
    void reportRowsHoldTheShownColumns() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        engine.reviewCreate( engine.userCreate( "alice" ), "Parser" );
        final AbstractDynReport report = new ReviewListReport();
        final IDbColumn phase = new DbColumnPhaseName();
        // The hidden phase column is added first, so a row that put every column in place would
        // have the phase at index 0.
        phase.setVisible( false );
        report.addColumn( phase );
        report.addColumn( new DbColumnReviewTitle() );
        // Index 0 holds the title, so the hidden column takes no place before the shown one.
        assertEquals( "Parser", rows( report.getData( engine, 10 ) ).get( 0 )[ 0 ] );
        manager.putBack( engine, true );
    }

    /** The user detail report's activity: the time per review and the files opened, only within the period asked for. */
    @Test
    void userActivityWithinThePeriod() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final User bob = engine.userCreate( "bob" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        final Changelist changelist = engine.changelistCreate( "r1", ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        final Version file = engine.versionCreateWithMd5( changelist.getId(), null, "src/Parser.java", null, "1", ChangeType.ADDED, FileSource.UNKNOWN, null );
        assertEquals( null, review.addChangelist( changelist, alice, true, false, false, false ) );
        // Records time on the review for the user whose activity is read below.
        Workflow.registerUserActivity( bob, review, "Web UI" );
        engine.userVersionActionCreate( bob, review, file );
        // A second user opens the same file, which must not show up in the first user's file
        // activity.
        engine.userVersionActionCreate( alice, review, file );

        final UserActivity.Model model = new UserActivity.Model( bob );
        // Start of the window, one hour before now, so everything created in this test falls after
        // it.
        final Date hourAgo = new Date( System.currentTimeMillis() - 3_600_000 );
        // No end is given, and the activity just recorded is still found.
        final List<Object[]> activity = rows( model.getUserActivityData( hourAgo, null ) );
        assertEquals( 1, activity.size() );
        // The id column is compared through Number, so the check does not depend on which numeric
        // type the query returns.
        assertEquals( Arrays.asList( review.getId(), "Parser" ), Arrays.asList( ( (Number) activity.get( 0 )[ 0 ] ).intValue(), activity.get( 0 )[ 1 ] ) );
        // Each row carries one value per declared activity column.
        assertEquals( model.getUserActivityColumns().size(), activity.get( 0 ).length );
        // Window from an hour ago to a minute ahead, which covers the openings recorded just now.
        final List<Object[]> files = rows( model.getUserFileActivityData( hourAgo, new Date( System.currentTimeMillis() + 60_000 ) ) );
        assertEquals( 1, files.size(), "bob's own opening only" );
        // Index 3 of a file activity row holds the file path.
        assertEquals( "src/Parser.java", files.get( 0 )[ 3 ] );
        // A window ending an hour ago, with no start, holds nothing from this test.
        assertTrue( rows( model.getUserActivityData( null, hourAgo ) ).isEmpty() );
        assertTrue( rows( model.getUserFileActivityData( null, hourAgo ) ).isEmpty() );
        manager.putBack( engine, true );
    }

    /** Who signs: nobody while signatures are off, the signing kinds of roles when global, the roles that require it when by template. */
    @Test
    void whoIsRequiredToSign() throws Exception
    {
        final IEngineManager manager = ReviewContentTest.manager();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Parser" );
        final Assignment author = new Assignment( engine, review, alice, 2 );
        author.save( true );
        final Role authorRole = author.getRole();
        final Role reviewerRole = engine.loadEngineObjectById( Role.class, 3 );
        final SystemGlobals globals = engine.getSystemGlobals();
        // Before signatures are enabled, no role is required to sign.
        assertEquals( false, SystemGlobals.isRequiredToSign( engine, reviewerRole ) );
        globals.setESignatureEnableStatus( SystemGlobals.ESigEnableStatus.GLOBAL );
        globals.setESigRoles( java.util.EnumSet.of( SystemGlobals.ESigRole.REVIEWER ) );
        // In GLOBAL mode with only REVIEWER among the signing roles, the role loaded by id 3 must
        // sign and the assignment's own role need not.
        assertEquals( Arrays.asList( true, false ), Arrays.asList( SystemGlobals.isRequiredToSign( engine, reviewerRole ),
                                                                   SystemGlobals.isRequiredToSign( engine, authorRole ) ) );
        globals.setESignatureEnableStatus( SystemGlobals.ESigEnableStatus.TEMPLATE );
        authorRole.setRequiredElectronicSignature( true );
        // In TEMPLATE mode only the role whose flag was set must sign, the reverse of the GLOBAL
        // result.
        assertEquals( Arrays.asList( false, true ), Arrays.asList( SystemGlobals.isRequiredToSign( engine, reviewerRole ),
                                                                   SystemGlobals.isRequiredToSign( engine, authorRole ) ) );
        assertEquals( com.welvitro.ccollab.datamodel.client.SignatureStatus.UNSIGNED, author.getSignatureStatus() );
        // Writes the status column straight into the assignment row, leaving the Assignment object
        // untouched.
        try ( java.sql.PreparedStatement update = engine.getImplData().getConnection()
                                                        .prepareStatement( "UPDATE assignment SET assignment_signaturestatus = ? WHERE assignment_id = ?" ) )
        {
            update.setString( 1, "S" );
            update.setInt( 2, author.getId() );
            update.executeUpdate();
        }
        // The status now reads SIGNED, so getSignatureStatus reflects what the database row holds.
        assertEquals( com.welvitro.ccollab.datamodel.client.SignatureStatus.SIGNED, author.getSignatureStatus() );
        manager.putBack( engine, true );
    }
}
