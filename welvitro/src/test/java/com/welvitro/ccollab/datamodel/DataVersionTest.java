/*
 * Checks that the data version read through SystemGlobals follows schema creation. An engine is
 * built by hand over a fresh embedded database and reports 0. After upgradeDataStore creates the
 * tables, it reports DatabaseEngineImplementation.DATA_MODEL_VERSION.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.welvitro.linecount.StrictLinesCounter;

class DataVersionTest
{
    /** The sign-on endpoints sync groups only on a database that holds them: its data version is 0 until its tables are made, then the data model's. */
    @Test
    void dataVersionOfTheDatabase() throws Exception
    {
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        // The database type is detected on this very connection first; getDatabaseType then
        // supplies the engine implementation for that dialect.
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        // Before any table exists the version reads as 0 rather than failing, which is what
        // callers use to tell an empty database.
        assertEquals( 0, SystemGlobals.getDataVersion( engine ) );
        // False is passed as it stands; this call creates the whole data model on the empty
        // database.
        engine.upgradeDataStore( false );
        assertEquals( DatabaseEngineImplementation.DATA_MODEL_VERSION, SystemGlobals.getDataVersion( engine ) );
    }
}
