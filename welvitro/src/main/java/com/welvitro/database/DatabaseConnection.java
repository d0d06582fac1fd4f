/*
 * Pairs a JDBC connection with a dialect object chosen from the database type, so code that builds
 * SQL gets both from one place. The dialect is created in the constructor and is handed this
 * object, which gives it the same connection.
 */
package com.welvitro.database;

import java.sql.Connection;

import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;

/**
 * A JDBC connection together with the SQL dialect of the database behind it.
 */
public class DatabaseConnection
{
    private final Connection connection;
    private final IDatabaseDialect dialect;

    /**
     * @throws IllegalArgumentException for a database type the server has no dialect for
     */
    public DatabaseConnection( Connection connection, DatabaseDialectType type )
    {
        // Assigned before the dialect is built, because each dialect receives this object and may
        // reach the connection through it.
        this.connection = connection;
        switch ( type )
        {
            case HYPERSONIC:
                dialect = new HsqldbDialect( this );
                break;
            case MYSQL:
                dialect = new MySqlDialect( this );
                break;
            default:
                // Any type without a case is rejected here, since only HYPERSONIC and MYSQL have
                // dialects. A null type fails earlier, with a NullPointerException from the
                // switch.
                throw new IllegalArgumentException( "no SQL dialect for " + type );
        }
    }

    public Connection getConnection()
    {
        return connection;
    }

    public IDatabaseDialect getDialect()
    {
        return dialect;
    }
}
