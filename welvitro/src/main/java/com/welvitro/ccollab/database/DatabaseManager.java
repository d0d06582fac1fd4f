/*
 * Finds which kind of database sits behind a JDBC connection by lower-casing the product name its
 * driver reports and looking for each known type's name fragments in it. The supported match is
 * kept in one static field that the whole server shares. initializeDatabaseType must succeed
 * before getDatabaseType or isOracle tell anything, since the field stays null until then. The
 * DatabaseType values are fixed constants compared by identity. Each one wraps a connection with
 * its dialect to give the engine its database access, and refuses to when the type is unsupported.
 */
package com.welvitro.ccollab.database;

import java.sql.Connection;
import java.sql.SQLException;

import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.QueryExecutionMonitor;

/**
 * The kinds of database the server knows and the one it runs on, found from the first
 * connection. The embedded database (HSQLDB, "Hypersonic") and MySQL/MariaDB are supported; SQL
 * Server and Oracle are recognised and refused.
 */
public final class DatabaseManager
{
    /**
     * One kind of database: its name (as the product's lists of supported databases name it) and
     * the product names its JDBC drivers report.
     */
    public static final class DatabaseType
    {
        /**
         * Used in refusal messages and as toString, so it is what users see.
         */
        private final String dbName;
        private final DatabaseDialectType dialectType;
        /**
         * False makes getEngineImpl throw and initializeDatabaseType refuse the type.
         */
        private final boolean supported;
        /**
         * Lower-case fragments; matches lower-cases only the product name, so a fragment with
         * capitals could never match.
         */
        private final String[] productNames;

        private DatabaseType( String dbName, DatabaseDialectType dialectType, boolean supported, String... productNames )
        {
            this.dbName = dbName;
            this.dialectType = dialectType;
            this.supported = supported;
            this.productNames = productNames;
        }

        public String getDbName()
        {
            return dbName;
        }

        public DatabaseDialectType getDialectType()
        {
            return dialectType;
        }

        /** The engine's access to the database through the connection (which it then owns). */
        public DatabaseEngineImplementation getEngineImpl( Connection connection, QueryExecutionMonitor monitor ) throws SQLException
        {
            // Checked before the connection is wrapped, so an unsupported type never builds an
            // engine around it.
            if ( !supported )
                throw new SQLException( dbName + " databases are not supported" );
            return new DatabaseEngineImplementation( new DatabaseConnection( connection, dialectType ), monitor );
        }

        /**
         * Case-insensitive substring test: "MariaDB" becomes "mariadb", which contains "mariadb",
         * so it matches DB_MYSQL. A null product name would throw.
         */
        boolean matches( String productName )
        {
            for ( String name : productNames )
                if ( productName.toLowerCase( java.util.Locale.ROOT ).contains( name ) )
                    return true;
            return false;
        }

        @Override
        public String toString()
        {
            return dbName;
        }
    }

    public static final DatabaseType DB_HYPERSONIC = new DatabaseType( "Hypersonic", DatabaseDialectType.HYPERSONIC, true, "hsql" );
    public static final DatabaseType DB_MYSQL = new DatabaseType( "MySQL", DatabaseDialectType.MYSQL, true, "mysql", "mariadb" );
    public static final DatabaseType DB_SQLSERVER = new DatabaseType( "SQL Server", DatabaseDialectType.SQLSERVER, false, "sql server" );
    public static final DatabaseType DB_ORACLE = new DatabaseType( "Oracle", DatabaseDialectType.ORACLE, false, "oracle" );

    /**
     * initializeDatabaseType tries these in this order and takes the first match, so a product
     * name holding fragments of two types goes to the earlier one.
     */
    private static final DatabaseType[] TYPES = { DB_HYPERSONIC, DB_MYSQL, DB_SQLSERVER, DB_ORACLE };

    /**
     * Volatile so a type set on one thread is seen on the others; a later successful call replaces
     * it.
     */
    private static volatile DatabaseType databaseType;

    private DatabaseManager()
    {
    }

    /** The type found by initializeDatabaseType, null before. */
    public static DatabaseType getDatabaseType()
    {
        return databaseType;
    }

    public static boolean isOracle()
    {
        // An identity comparison is enough because only the constants above exist; false while the
        // type is unset.
        return databaseType == DB_ORACLE;
    }

    /** The product name the connection's driver reports, or the error when it can't tell. */
    public static String getDatabaseProductName( Connection connection )
    {
        try
        {
            return connection.getMetaData().getDatabaseProductName();
        }
        catch ( SQLException e )
        {
            // The failure becomes the returned name, so initializeDatabaseType reports it as
            // "Unknown database: (unknown: ...)" unless the message itself holds a known fragment.
            return "(unknown: " + e.getMessage() + ")";
        }
    }

    /**
     * Finds the kind of database behind the connection and keeps it as the server's database
     * type.
     *
     * @return null when the database is supported, else the reason it is not (the type stays unset)
     */
    public static String initializeDatabaseType( Connection connection )
    {
        final String productName = getDatabaseProductName( connection );
        // Example: "Microsoft SQL Server" lower-cases to "microsoft sql server", which has no
        // "hsql", "mysql" or "mariadb" but does have "sql server", so DB_SQLSERVER is found and
        // refused.
        for ( DatabaseType type : TYPES )
        {
            if ( type.matches( productName ) )
            {
                if ( !type.supported )
                    return type.getDbName() + " databases are not supported; use the embedded database or MySQL/MariaDB.";
                // Set only after the supported check, so a refused or unknown database never
                // leaves a type behind.
                databaseType = type;
                return null;
            }
        }
        return "Unknown database: " + productName;
    }
}
