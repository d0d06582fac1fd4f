package com.welvitro.ccollab.datamodel.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.LicenseStore;
import com.welvitro.ccollab.datamodel.Product;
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
    private static int nextDb;

    private Engine engine;

    @BeforeEach
    void embeddedEngine() throws Exception
    {
        java.sql.Connection connection = DriverManager.getConnection( "jdbc:hsqldb:mem:licence" + ( nextDb++ ), "SA", "" );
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
        System.clearProperty( TrialLicenseRequest.SERVER_URL_PROPERTY );
    }

    @Test
    void freeEditionOnTheEmbeddedDatabase()
    {
        assertTrue( engine.isDatabaseHypersonic() );
        assertNull( LicenseManager.getStoredLicenseCode( engine ), "a new server has no licence" );

        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );

        LicenseCode code = LicenseManager.getStoredLicenseCode( engine );
        assertNotNull( code );
        assertSame( FeatureSetFree.SINGLETON, code.getProductFeatures() );
        assertSame( FeatureSetFree.SINGLETON, Product.getFeatures() );
        assertEquals( 10, code.getNumFixedUsers() );
        assertEquals( 0, code.getNumFloatingUsers() );
        assertNull( code.checkIllegalUpgrade() );
        assertTrue( Product.getFeatures().getSupportedDatabaseTokens().contains( DatabaseManager.getDatabaseType().getDbName() ) );
    }

    @Test
    void handTypedCodesAreRefused()
    {
        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
        String nodeId = LicenseStore.getNodeId( engine );
        String payload = "product=collab-fixed;node=" + nodeId + ";company=trial;fixed=500;floating=0;expires=2099-12-31;upgrades=2099-12-31";
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString( payload.getBytes( StandardCharsets.UTF_8 ) )
            + "." + Base64.getUrlEncoder().withoutPadding().encodeToString( new byte[64] );

        assertEquals( "The license code's signature is not valid.", LicenseManager.setLicenseCodes( engine, "trial", forged ) );
        assertEquals( "The license code is not in the form <payload>.<signature>.",
            LicenseManager.setLicenseCodes( engine, "trial", "COLLAB-ENTERPRISE-0000" ) );
        assertEquals( "No license code was entered.", LicenseManager.setLicenseCodes( engine, "ACME", "  " ) );

        // nothing was stored: the free licence stays in force
        assertSame( FeatureSetFree.SINGLETON, LicenseManager.getStoredLicenseCode( engine ).getProductFeatures() );
        assertEquals( "free", LicenseStore.getCompanyKey( engine ) );
    }

    @Test
    void trialRequestIsRefusedByTheLicenceServer() throws Exception
    {
        assertEquals( "No license server is configured (system property " + TrialLicenseRequest.SERVER_URL_PROPERTY + ").",
            LicenseManager.setNewTrialLicenseCode( engine, LicenseProduct.COLLAB_FIXED ) );

        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder( java, new File( "../stubs/licence-server/LicenceServer.java" ).getPath(), "0" )
            .redirectErrorStream( true ).start();
        try
        {
            BufferedReader out = new BufferedReader( new InputStreamReader( server.getInputStream(), StandardCharsets.UTF_8 ) );
            String line = out.readLine();
            assertTrue( line != null && line.startsWith( "listening on " ), "stand-in said: " + line );
            System.setProperty( TrialLicenseRequest.SERVER_URL_PROPERTY, line.substring( "listening on ".length() ) );

            String error = LicenseManager.setNewTrialLicenseCode( engine, LicenseProduct.COLLAB_FIXED );

            assertEquals( "The license server refused the trial request (HTTP 403): No trial license is issued for product collab-fixed on node "
                + LicenseStore.getNodeId( engine ) + ".", error );
            assertNull( LicenseManager.getStoredLicenseCode( engine ) );
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    void freeEditionHasTenFixedSeats()
    {
        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
        for ( int i = 0; i < 10; i++ )
        {
            User user = engine.userCreate( "user" + i );
            assertNull( LicenseManager.checkLicenseForUserLogin( user, "JSON API" ) );
            user.setLastLogin( new Date() );
            user.save();
        }
        assertEquals( 10, LicenseCode.getFixedSeatsInUse( engine ).length );

        User eleventh = engine.userCreate( "user10" );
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
        User user = engine.userCreate( "alice" );
        assertEquals( "This server has no valid license. Ask your administrator to install one.",
            LicenseManager.checkLicenseForUserLogin( user, "JSON API" ) );
    }
}
