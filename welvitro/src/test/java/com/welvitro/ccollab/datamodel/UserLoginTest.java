/*
 * Builds an engine on an embedded database the way the server does: a timed connection, a content
 * store in a temporary directory, a line counter and a parse cache. It then checks the seat limit
 * of the Free fixed licence. A log-in through setLastLogin either takes a seat or throws
 * DataModelException. The engine counts refused users and refused log-ins over a span of days.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.license.LicenseProduct;
import com.welvitro.linecount.StrictLinesCounter;

class UserLoginTest
{
    /** Log-ins through the web pages under the Free edition's ten fixed seats: the refused ones are counted for the licence page. */
    @Test
    void refusedLogInsAreCounted() throws Exception
    {
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        // Creates the schema in the new database before any user is made.
        engine.upgradeDataStore( false );

        final User early = engine.userCreate( "early" );
        // Refused because there is no licence at all; the count of zero below shows this refusal
        // is not counted.
        assertThrows( DataModelException.class, () -> early.setLastLogin( "Web UI" ), "no licence yet" );
        LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
        assertEquals( 0, engine.getLicenseCountReachedForDaysInterval( 30, false ), "a server without licence refuses no seat" );

        // The ten users fill the ten seats; each gets its own log-in text and is saved.
        for ( int i = 0; i < 10; i++ )
        {
            final User user = engine.userCreate( "user" + i );
            user.setLastLogin( "Web UI from 10.0.0." + i );
            user.save();
            assertTrue( user.isLoggedIn() );
            assertTrue( user.isFixedSeat() );
        }
        final User eleventh = engine.userCreate( "user10" );
        // Refused twice: one user, two refused log-ins.
        assertThrows( DataModelException.class, () -> eleventh.setLastLogin( "Web UI" ) );
        assertThrows( DataModelException.class, () -> eleventh.setLastLogin( "Web UI" ) );
        assertFalse( eleventh.isLoggedIn() );
        assertFalse( eleventh.isFixedSeat() );
        // With false, the caller goes on without a seat: no exception is thrown, yet the refusal
        // is counted.
        early.setLastLogin( "Web UI", false );
        assertTrue( early.isLoggedIn(), "recorded all the same when the caller goes on without a seat" );

        // Users refused: user10 and early make 2. Log-ins refused: two for user10 plus one for
        // early make 3.
        assertEquals( 2, engine.getLicenseCountReachedForDaysInterval( 30, true ), "users refused" );
        assertEquals( 3, engine.getLicenseCountReachedForDaysInterval( 30, false ), "log-ins refused" );
    }
}
