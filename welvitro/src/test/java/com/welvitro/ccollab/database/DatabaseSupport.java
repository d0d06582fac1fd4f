/*
 * Hands tests a database connection: newEmbeddedDatabase opens a fresh HSQLDB in-memory database
 * on each call, while newMariaDbOrNull and releaseMariaDb bracket a test's use of the shared
 * MariaDB. The first newMariaDbOrNull of a hold opens a second session that takes the named lock,
 * and the static lock field keeps it. Later calls reuse that session, and every call empties the
 * database before returning. releaseMariaDb empties it again and closes the lock session, which
 * ends the hold. All public methods are synchronized on the class, so the counter and the lock
 * field change under one monitor.
 */
package com.welvitro.ccollab.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The databases the tests run against: a new in-memory embedded database each time, and the
 * MariaDB that .ci/run installs (database welvitro_test, user welvitro, password welvitro on
 * localhost:3306), when one is reachable. Test runs of several working copies share that
 * database, so a test holds it (a named lock) from newMariaDbOrNull until releaseMariaDb.
 */
public final class DatabaseSupport
{
    public static final String MARIADB_URL = "jdbc:mariadb://localhost:3306/welvitro_test";
    /**
     * GET_LOCK waits up to 600 seconds for the named lock and yields 1 only when this session
     * obtained it; any other result is treated as failure below.
     */
    private static final String LOCK = "SELECT GET_LOCK('welvitro_test', 600)";

    /**
     * Suffix of the next in-memory database name: test0, test1 and so on. In-memory HSQLDB
     * databases of one name are shared within the JVM, so each call must take a new number.
     */
    private static int nextMemoryDb;
    /** The session holding the database's lock, null when this test run doesn't hold it. */
    private static Connection lock;

    private DatabaseSupport()
    {
    }

    public static synchronized Connection newEmbeddedDatabase() throws SQLException
    {
        return DriverManager.getConnection( "jdbc:hsqldb:mem:test" + ( nextMemoryDb++ ), "SA", "" );
    }

    private static Connection connectOrNull()
    {
        try
        {
            // The short connect timeout lets a run without a MariaDB server reach null quickly
            // instead of hanging.
            return DriverManager.getConnection( MARIADB_URL + "?connectTimeout=2000", "welvitro", "welvitro" );
        }
        catch ( SQLException e )
        {
            return null;
        }
    }

    /**
     * A connection to the empty test MariaDB (every table dropped), held for this test until
     * releaseMariaDb; null when none is reachable.
     */
    public static synchronized Connection newMariaDbOrNull() throws SQLException
    {
        final Connection connection = connectOrNull();
        if ( connection == null )
            return null;
        // The lock is taken once per hold; a later call in the same hold only gets another emptied
        // connection.
        if ( lock == null )
        {
            lock = connectOrNull();
            try ( Statement statement = lock.createStatement(); ResultSet rs = statement.executeQuery( LOCK ) )
            {
                if ( !rs.next() || rs.getInt( 1 ) != 1 )
                    throw new SQLException( "The test database stayed in use by another test run." );
            }
        }
        // Tables are dropped only after the lock is held, so another run's tables are never
        // removed while it uses them.
        dropTables( connection );
        return connection;
    }

    /** Leaves the test MariaDB empty and to other test runs. */
    public static synchronized void releaseMariaDb() throws SQLException
    {
        if ( lock == null )
            return;
        // releaseMariaDb is not given the test's connection, so it opens its own to drop the
        // tables; when none can be opened, the tables stay.
        try ( Connection connection = connectOrNull() )
        {
            if ( connection != null )
                dropTables( connection );
        }
        finally
        {
            // Closing the lock session releases the named lock even when dropping failed, and
            // clearing the field lets the next newMariaDbOrNull take the lock again.
            lock.close();
            lock = null;
        }
    }

    private static void dropTables( Connection connection ) throws SQLException
    {
        try ( Statement statement = connection.createStatement() )
        {
            // Foreign key checks are off while dropping, so tables can go in SHOW TABLES order
            // even while others still refer to them.
            statement.execute( "SET FOREIGN_KEY_CHECKS = 0" );
            // Names are collected first because executing another statement on the same Statement
            // closes its open ResultSet.
            final List<String> tables = new ArrayList<String>();
            try ( ResultSet rs = statement.executeQuery( "SHOW TABLES" ) )
            {
                while ( rs.next() )
                    tables.add( rs.getString( 1 ) );
            }
            for ( String table : tables )
                statement.execute( "DROP TABLE IF EXISTS `" + table.replace( "`", "``" ) + "`" );
            statement.execute( "SET FOREIGN_KEY_CHECKS = 1" );
        }
    }
}
