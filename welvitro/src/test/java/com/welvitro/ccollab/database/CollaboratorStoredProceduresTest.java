/*
 * Builds an engine over a new embedded database, adds two users with a fixed last login, and runs
 * a report query through the engine's stored procedures. The SQL is put together from a
 * DialectTable over User, so table and column names come from the dialect. The checks cover column
 * names, row order, the row limit, reading time stamps back, and queryMaxId on a filled table, an
 * empty table and a name carrying extra SQL.
 */
package com.welvitro.ccollab.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;

class CollaboratorStoredProceduresTest
{
    /** A report query built the way the dynamic report columns build theirs, run through the engine's back-end. */
    @Test
    void reportQueriesReadTheDataModel() throws Exception
    {
        // The connection is wrapped in DatabaseTimer before detection, in the same way
        // DatabaseManagerTest builds its engine implementation.
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        // Detection comes first; getDatabaseType on the next line returns its result.
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        // Creating the tables also creates an "admin" user, which the first row read below shows.
        engine.upgradeDataStore( false );
        // carol is created before bob, so bob gets the higher id and the sorted output differs
        // from the order of creation.
        for ( String login : new String[] { "carol", "bob" } )
        {
            final User user = engine.userCreate( login );
            user.setLastLogin( new Date( 1700000000000L ) );
            user.save();
        }

        final ICollaboratorStoredProcedures procedures = impl.getStoredProcedures();
        final IDatabaseDialect dialect = procedures.getDatabaseDialect();
        // The alias set next makes getFieldWithAlias and getNameWithAlias refer to the table as
        // "u".
        final DialectTable user = new DialectTable( dialect, User.class );
        user.setAlias( "u" );
        // The first argument limits the rows to 2. Sorted by login the users are admin, bob and
        // carol, so carol is never returned.
        final IQueryResultStream rows = procedures.queryDynamicReport( 2, "SELECT " + user.getFieldWithAlias( "login" ) + ", "
            + user.getFieldWithAlias( "lastLogin" ) + " FROM " + user.getNameWithAlias() + " ORDER BY " + user.getFieldWithAlias( "login" ) );
        // The columns come back under their table names, "user_login" and "user_lastlogin", not
        // under the field names used in the query.
        assertArrayEquals( new String[] { "user_login", "user_lastlogin" }, rows.getColumnNames() );
        assertEquals( "admin", rows.read()[ 0 ] );
        final Object[] bob = rows.read();
        assertEquals( "bob", bob[ 0 ] );
        // The stamp written through the data model is read back with the same milliseconds.
        assertEquals( 1700000000000L, ( (Date) bob[ 1 ] ).getTime(), "time stamps are read in UTC" );
        assertNull( rows.read(), "at most two rows" );
        rows.close();

        // bob was created last, so the highest user id is his.
        assertEquals( engine.userByLogin( "bob" ).getId().intValue(), procedures.queryMaxId( "user" ).intValue() );
        // No login ticket exists, so there is no maximum id and the result is null.
        assertNull( procedures.queryMaxId( "loginticket" ) );
        // A table name carrying extra SQL is refused with an exception instead of being run.
        assertThrows( IllegalArgumentException.class, () -> procedures.queryMaxId( "user WHERE 1=0; DROP TABLE user" ) );
    }
}
