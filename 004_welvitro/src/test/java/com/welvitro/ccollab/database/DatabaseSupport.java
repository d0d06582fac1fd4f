package com.welvitro.ccollab.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The databases the tests run against: a new in-memory embedded database each time, and the
 * MariaDB that .ci/run installs (database welvitro_test, user welvitro, password welvitro on
 * localhost:3306), when one is reachable.
 */
public final class DatabaseSupport
{
    public static final String MARIADB_URL = "jdbc:mariadb://localhost:3306/welvitro_test";

    private static int nextMemoryDb;

    private DatabaseSupport()
    {
    }

    public static synchronized Connection newEmbeddedDatabase() throws SQLException
    {
        return DriverManager.getConnection( "jdbc:hsqldb:mem:test" + ( nextMemoryDb++ ), "SA", "" );
    }

    /**
     * A connection to an empty test MariaDB (every table dropped), or null when none is reachable.
     * Tests that used it call it again at their end, so that they leave no tables behind.
     */
    public static Connection newMariaDbOrNull() throws SQLException
    {
        final Connection connection;
        try
        {
            connection = DriverManager.getConnection( MARIADB_URL + "?connectTimeout=2000", "welvitro", "welvitro" );
        }
        catch ( SQLException e )
        {
            return null;
        }
        try ( java.sql.Statement statement = connection.createStatement() )
        {
            statement.execute( "SET FOREIGN_KEY_CHECKS = 0" );
            final java.util.List<String> tables = new java.util.ArrayList<String>();
            try ( java.sql.ResultSet rs = statement.executeQuery( "SHOW TABLES" ) )
            {
                while ( rs.next() )
                    tables.add( rs.getString( 1 ) );
            }
            for ( String table : tables )
                statement.execute( "DROP TABLE IF EXISTS `" + table.replace( "`", "``" ) + "`" );
            statement.execute( "SET FOREIGN_KEY_CHECKS = 1" );
        }
        return connection;
    }
}
