/*
 * Checks that DatabaseManager detects the database product from a connection. It returns null when
 * detection succeeds and an error text for a product it refuses. checkDatabase then goes through
 * the detected type's engine implementation: creating the data model, running SQL built only from
 * dialect helpers, and rebuilding the tables empty. The embedded database is always tested;
 * MariaDB only when DatabaseSupport can reach one, otherwise that test is skipped.
 */
package com.welvitro.ccollab.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.collections.Pair;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.QueryExecutionMonitor;

class DatabaseManagerTest
{
    @Test
    void embeddedDatabaseIsDetectedInitializedAndQueriedThroughItsDialect() throws Exception
    {
        try ( Connection connection = DatabaseSupport.newEmbeddedDatabase() )
        {
            // Null means detection succeeded; on failure an error text is returned instead.
            assertNull( DatabaseManager.initializeDatabaseType( connection ) );
            assertSame( DatabaseManager.DB_HYPERSONIC, DatabaseManager.getDatabaseType() );
            checkDatabase( DatabaseManager.DB_HYPERSONIC, connection );
        }
    }

    @Test
    void mariaDbIsDetectedInitializedAndQueriedThroughTheMySqlDialect() throws Exception
    {
        final Connection connection = DatabaseSupport.newMariaDbOrNull();
        // Without a local MariaDB the test is skipped, not failed.
        Assumptions.assumeTrue( connection != null, "no MariaDB on localhost:3306" );
        try
        {
            assertNull( DatabaseManager.initializeDatabaseType( connection ) );
            assertSame( DatabaseManager.DB_MYSQL, DatabaseManager.getDatabaseType() );
            checkDatabase( DatabaseManager.DB_MYSQL, connection );
        }
        finally
        {
            // The connection is closed and the MariaDB released even when a check fails.
            connection.close();
            DatabaseSupport.releaseMariaDb();
        }
    }

    /** The path CollabReusable's engine factory takes, then the data model's life cycle and SQL of the dialect. */
    private static void checkDatabase( DatabaseManager.DatabaseType type, Connection connection ) throws Exception
    {
        final DatabaseEngineImplementation impl = type.getEngineImpl( DatabaseTimer.wrap( connection ), QueryExecutionMonitor.getInstance() );
        final IDatabaseDialect dialect = impl.getDatabaseConnection().getDialect();
        // A new database starts NOT_INITIALIZED, and upgradeDataStore(false) makes it COMPATIBLE.
        assertEquals( DatabaseCondition.NOT_INITIALIZED, impl.getDatabaseCondition() );
        impl.upgradeDataStore( false );
        assertEquals( DatabaseCondition.COMPATIBLE, impl.getDatabaseCondition() );
        assertTrue( dialect.getTables( impl.getDatabaseConnection() ).containsAll( Arrays.asList( "user", "loginticket", "systemglobals" ) ) );

        try ( PreparedStatement insert = impl.getConnection().prepareStatement(
            "INSERT INTO user (user_login, user_name, user_guid, user_creationdate) VALUES (?, ?, ?, ?)" ) )
        {
            // The apostrophe checks that getStringConstant quotes it, because the query below
            // compares the login with it.
            insert.setString( 1, "o'brien" );
            // The "%" and "_" would be wildcards in plain LIKE. The name starts with "1", yet the
            // pattern "0% sure_" below still finds it, so getSqlLike is not anchored at the start
            // of the value.
            insert.setString( 2, "100% sure_" );
            insert.setString( 3, "0123456789abcdef0123456789abcdef" );
            // The creation date is one hour (3600000 ms) in the past, written in UTC, so the age
            // expression should come to about 3600 s.
            insert.setTimestamp( 4, new Timestamp( System.currentTimeMillis() - 3600000L ), DatabaseEngineImplementation.utcCalendar() );
            insert.executeUpdate();
        }
        // The normalized name of the class name becomes the table queried as "u". The query only
        // finds the row if that name is the user table.
        final String u = dialect.getNormalizedTableName( "com.example.User" );
        // The CASE maps id mod 2 = 1 to "odd" and anything else to "e". Together with the IN list
        // on 0, 1 and 2, the "odd" result means the row found has id 1.
        final String sql = "SELECT " + dialect.getSqlCaseFunction( dialect.getModuloFunction( "u.user_id", dialect.getIntegerConstant( 2 ) ),
                                                                   Collections.singletonList( Pair.of( "1", dialect.getStringConstant( "odd" ) ) ),
                                                                   dialect.getStringConstant( 'e' ) )
                           + ", " + dialect.getDateAgeInSecondsExpression( "u.user_creationdate" )
                           + ", " + dialect.getSqlNullValueFunction( "u.user_email", dialect.getStringConstant( "none" ) )
                           + " FROM " + u + " u WHERE " + dialect.getSqlLike( "u.user_name", "0% sure_" )
                           + " AND " + dialect.getStringComparisonExpression( "u.user_login", "=", dialect.getStringConstant( "o'brien" ) )
                           + " AND " + dialect.getSqlInIntegers( "u.user_id", Arrays.asList( 0, 1, 2 ) );
        try ( Statement statement = impl.getConnection().createStatement(); ResultSet rs = statement.executeQuery( sql ) )
        {
            assertTrue( rs.next(), sql );
            assertEquals( "odd", rs.getString( 1 ) );
            // The tolerance of 60 s allows for time passing between the insert and the query.
            assertEquals( 3600, rs.getLong( 2 ), 60 );
            // user_email was never set, so the null-value function gives "none".
            assertEquals( "none", rs.getString( 3 ) );
        }
        try ( Statement statement = impl.getConnection().createStatement();
              ResultSet rs = statement.executeQuery( "SELECT COUNT(*) FROM user u WHERE " + dialect.getSqlLike( "u.user_name", "x_" )
                                                     + " OR " + dialect.getSqlInIntegers( "u.user_id", Collections.<Integer>emptyList() ) ) )
        {
            rs.next();
            assertEquals( 0, rs.getInt( 1 ) );
        }

        // Passing true rebuilds the data model; the count below shows the tables come back empty
        // and the condition stays COMPATIBLE.
        impl.upgradeDataStore( true );
        assertEquals( DatabaseCondition.COMPATIBLE, impl.getDatabaseCondition() );
        try ( Statement statement = impl.getConnection().createStatement(); ResultSet rs = statement.executeQuery( "SELECT COUNT(*) FROM user" ) )
        {
            rs.next();
            assertEquals( 0, rs.getInt( 1 ), "destroy starts from empty tables" );
        }
    }

    @Test
    void otherDatabasesAreRefused() throws SQLException
    {
        // Every metadata method except getDatabaseProductName returns null, so detection can rely
        // on the product name alone.
        final DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
            ( proxy, method, args ) -> "getDatabaseProductName".equals( method.getName() ) ? "Microsoft SQL Server" : null );
        // The connection proxy answers only getMetaData, which shows detection makes no other call
        // on the connection that needs a result.
        final Connection connection = (Connection) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { Connection.class },
            ( proxy, method, args ) -> "getMetaData".equals( method.getName() ) ? metaData : null );
        // A refused product gives back an error text instead of an exception.
        final String error = DatabaseManager.initializeDatabaseType( connection );
        assertNotNull( error );
        assertTrue( error.startsWith( "SQL Server databases are not supported" ), error );
    }
}
