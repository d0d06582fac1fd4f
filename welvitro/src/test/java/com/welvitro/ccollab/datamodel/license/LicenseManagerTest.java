/*
 * Tests installing and enforcing a licence on a fresh in-memory HSQLDB engine per test. This
 * covers storing a free licence, refusing bad codes, asking a licence server for a trial, counting
 * fixed seats at log-in, and how the electronic-signature settings shape the review signatures
 * view. Storing a licence switches Product.getFeatures() globally.
 */
package com.welvitro.ccollab.datamodel.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.LicenseStore;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.license.LicenseProduct;
import com.welvitro.license.TrialLicenseRequest;

/**
 * The licence on the embedded database, as the first-run page (AdminStarter) and the Licensing
 * page install it and the log-in paths enforce it.
 */
class LicenseManagerTest
{
    /**
     * Each test takes the next database name. In-memory HSQLDB databases with one name are shared
     * within the JVM, so reusing a name would carry licences and users between tests.
     */
    private static int nextDb;

    private Engine engine;

    @BeforeEach
    void embeddedEngine() throws Exception
    {
        java.sql.Connection connection = DriverManager.getConnection( "jdbc:hsqldb:mem:licence" + ( nextDb++ ), "SA", "" );
        // The test requires null from setting the database type on this connection.
        assertNull( DatabaseManager.initializeDatabaseType( connection ) );
        engine = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() ),
            null, null, null ).getEngine();
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
    }

    @AfterEach
    void close()
    {
        engine.close( true );
        // The trial test points TrialLicenseRequest at a local server through this property.
        // Clearing it leaves later tests without a configured server.
        System.clearProperty( TrialLicenseRequest.SERVER_URL_PROPERTY );
    }

    @Test
    void freeEditionOnTheEmbeddedDatabase()
    {
        assertTrue( engine.isDatabaseHypersonic() );
        assertNull( LicenseManager.getStoredLicenseCode( engine ), "a new server has no licence" );

        // Storing the free code also switches Product.getFeatures() to the Free feature set, as
        // checked below.
        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );

        LicenseCode code = LicenseManager.getStoredLicenseCode( engine );
        assertNotNull( code );
        assertSame( FeatureSetFree.SINGLETON, code.getProductFeatures() );
        assertSame( FeatureSetFree.SINGLETON, Product.getFeatures() );
        assertEquals( 10, code.getNumFixedUsers() );
        assertEquals( 0, code.getNumFloatingUsers() );
        assertNull( code.checkIllegalUpgrade() );
        // The embedded database's name must be among the Free edition's supported database tokens.
        assertTrue( Product.getFeatures().getSupportedDatabaseTokens().contains( DatabaseManager.getDatabaseType().getDbName() ) );
    }

    @Test
    void handTypedCodesAreRefused()
    {
        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
        // The payload uses this server's own node id, so only the signature can fail.
        String nodeId = LicenseStore.getNodeId( engine );
        String payload = "product=collab-fixed;node=" + nodeId + ";company=trial;fixed=500;floating=0;expires=2099-12-31;upgrades=2099-12-31";
        // The code has the payload.signature shape, but its signature part was never produced by
        // signing the payload, so it fails at the signature check.
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString( payload.getBytes( StandardCharsets.UTF_8 ) )
            + "." + Base64.getUrlEncoder().withoutPadding().encodeToString( new byte[64] );

        assertEquals( "The license code's signature is not valid.", LicenseManager.setLicenseCodes( engine, "trial", forged ) );
        // A code without a dot fails earlier, on its form. A code made only of spaces counts as no
        // code at all.
        assertEquals( "The license code is not in the form payload.signature (two Base64 texts joined by a dot).",
            LicenseManager.setLicenseCodes( engine, "trial", "COLLAB-ENTERPRISE-0000" ) );
        assertEquals( "No license code was entered.", LicenseManager.setLicenseCodes( engine, "ACME", "  " ) );

        // nothing was stored: the free licence stays in force
        assertSame( FeatureSetFree.SINGLETON, LicenseManager.getStoredLicenseCode( engine ).getProductFeatures() );
        assertEquals( "free", LicenseStore.getCompanyKey( engine ) );
    }

    @Test
    void trialRequestIsRefusedByTheLicenceServer() throws Exception
    {
        // Before the property is set, the call fails with an error that names it.
        assertEquals( "No license server is configured (system property " + TrialLicenseRequest.SERVER_URL_PROPERTY + ").",
            LicenseManager.setNewTrialLicenseCode( engine, LicenseProduct.COLLAB_FIXED ) );

        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // Runs the licence server's source file in a separate JVM. The path is relative, so the
        // test must run from the module's folder.
        Process server = new ProcessBuilder( java, new File( "../stubs/licence-server/LicenceServer.java" ).getPath(), "0" )
            .redirectErrorStream( true ).start();
        try
        {
            // Error output is merged into this stream. If the first line is not the listening
            // announcement, the assertion message shows what the process printed instead.
            BufferedReader out = new BufferedReader( new InputStreamReader( server.getInputStream(), StandardCharsets.UTF_8 ) );
            String line = out.readLine();
            assertTrue( line != null && line.startsWith( "listening on " ), "stand-in said: " + line );
            System.setProperty( TrialLicenseRequest.SERVER_URL_PROPERTY, line.substring( "listening on ".length() ) );

            String error = LicenseManager.setNewTrialLicenseCode( engine, LicenseProduct.COLLAB_FIXED );

            // The server's HTTP 403 and its reason, which names the product and this node, are
            // passed on in the returned error, and nothing is stored.
            assertEquals( "The license server refused the trial request (HTTP 403): No trial license is issued for product collab-fixed on node "
                + LicenseStore.getNodeId( engine ) + ".", error );
            assertNull( LicenseManager.getStoredLicenseCode( engine ) );
        }
        finally
        {
            // The process is ended even when an assertion fails, so no server outlives the test.
            server.destroy();
        }
    }

    @Test
    void freeEditionHasTenFixedSeats()
    {
        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
        // Each user passes the check and then records a log-in. After ten of them, all fixed seats
        // count as in use.
        for ( int i = 0; i < 10; i++ )
        {
            User user = engine.userCreate( "user" + i );
            assertNull( LicenseManager.checkLicenseForUserLogin( user, "JSON API" ) );
            user.setLastLogin( new Date() );
            user.save();
        }
        assertEquals( 10, LicenseCode.getFixedSeatsInUse( engine ).length );

        User eleventh = engine.userCreate( "user10" );
        // The eleventh user, with no recorded log-in, is refused, while user3, who already holds a
        // seat, still gets through.
        assertEquals( "All 10 fixed seats of the license are taken. Ask your administrator to deactivate a user who no longer needs one.",
            LicenseManager.checkLicenseForUserLogin( eleventh, "JSON API" ) );
        assertNull( LicenseManager.checkLicenseForUserLogin( engine.userByLogin( "user3" ), "JSON API" ), "a seat holder keeps logging in" );

        engine.userByLogin( "user3" ).setActive( false );
        engine.userByLogin( "user3" ).save();
        assertNull( LicenseManager.checkLicenseForUserLogin( eleventh, "JSON API" ), "a deactivated user's seat is free again" );
    }

    @Test
    void withoutALicenceNobodyLogsIn()
    {
        // No licence was ever stored on this database, so even the first user is refused.
        User user = engine.userCreate( "alice" );
        assertEquals( "This server has no valid license. Ask your administrator to install one.",
            LicenseManager.checkLicenseForUserLogin( user, "JSON API" ) );
    }

    @Test
    void electronicSignaturesArePaidAndTheirReportViewFollowsTheSigningRoles() throws Exception
    {
        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
        // Free reports no electronic signatures, yet the settings below still take effect in the
        // view under this licence.
        assertFalse( Product.getFeatures().supportsElectronicSignatures(), "the system page offers no signatures under Free" );

        // Behind that check: what the page's signature settings give the reports.
        User author = engine.userCreate( "author" );
        User reviewer = engine.userCreate( "reviewer" );
        Review review = engine.reviewCreate( author, "Signed off" );
        // Assignment rows are written straight through the engine's own connection, so its views
        // see them without going through the model.
        java.sql.Connection connection = engine.getImplData().getConnection();
        try ( PreparedStatement insert = connection.prepareStatement( "INSERT INTO assignment (assignment_reviewid, assignment_userid, "
            + "assignment_roleid, assignment_signaturestatus) VALUES (?, ?, ?, ?)" ) )
        {
            // Each row holds a user, a role id and a signature status. The assertions below read S
            // as signed and U as not yet signed.
            for ( Object[] row : new Object[][] { { author, 2, "S" }, { reviewer, 3, "U" } } )
            {
                insert.setInt( 1, review.getId() );
                insert.setInt( 2, ( (User) row[0] ).getId() );
                insert.setInt( 3, (Integer) row[1] );
                insert.setString( 4, (String) row[2] );
                insert.executeUpdate();
            }
        }
        SystemGlobals globals = engine.getSystemGlobals();
        globals.setESignatureEnableStatus( SystemGlobals.ESigEnableStatus.GLOBAL );
        globals.setESigsRoles( EnumSet.of( SystemGlobals.ESigRole.AUTHOR ) );
        // Every settings change is followed by refreshViews before the view is read. The row
        // update further down is read without one.
        engine.refreshViews();
        assertEquals( "S", signatureStatus( connection, review ), "the only signing role signed" );

        globals.setESigsRoles( EnumSet.of( SystemGlobals.ESigRole.AUTHOR, SystemGlobals.ESigRole.REVIEWER ) );
        engine.refreshViews();
        assertEquals( "U", signatureStatus( connection, review ), "the reviewer has not signed yet" );

        try ( PreparedStatement decline = connection.prepareStatement(
            "UPDATE assignment SET assignment_signaturestatus = 'D' WHERE assignment_userid = ?" ) )
        {
            decline.setInt( 1, reviewer.getId() );
            decline.executeUpdate();
        }
        assertEquals( "D", signatureStatus( connection, review ), "a declined signature declines the review" );

        // With signatures turned off, the view gives U whatever the assignment rows hold.
        globals.setESignatureEnableStatus( SystemGlobals.ESigEnableStatus.NO );
        engine.refreshViews();
        assertEquals( "U", signatureStatus( connection, review ), "without signatures no role signs" );
    }

    /**
     * Reads the review's status from the signatures view. The review must have a row there, and
     * the first row's value is returned.
     */
    private static String signatureStatus( java.sql.Connection connection, Review review ) throws Exception
    {
        try ( PreparedStatement query = connection.prepareStatement(
            "SELECT review_signatures_view_signaturestatus FROM review_signatures_view WHERE review_signatures_view_reviewid = ?" ) )
        {
            query.setInt( 1, review.getId() );
            try ( ResultSet rs = query.executeQuery() )
            {
                assertTrue( rs.next() );
                return rs.getString( 1 );
            }
        }
    }
}
