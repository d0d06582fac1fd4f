/*
 * Supplies the HSQLDB forms of the dialect operations on top of AbstractDatabaseDialect: name
 * quoting, the age-in-seconds expression, the table lookup in schema PUBLIC and an import helper
 * that turns referential integrity off and on. Its shutdown acts only on databases run inside the
 * process. The import helper works through execute on the connection the dialect was built with,
 * while getTables and shutdown use the connection passed to them.
 */
package com.welvitro.database;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.database.dataimport.IDataImportHelper;

/**
 * The embedded database (HSQLDB), the server's default: it needs no database server.
 */
final class HsqldbDialect extends AbstractDatabaseDialect
{
    HsqldbDialect( DatabaseConnection connection )
    {
        super( connection );
    }

    @Override
    public DatabaseDialectType getType()
    {
        return DatabaseDialectType.HYPERSONIC;
    }

    /** Double quotes, with the name in upper case as HSQLDB keeps unquoted names. */
    @Override
    public String getEscapedDatabaseObjectName( String name )
    {
        // Locale.ROOT keeps the upper-casing independent of the default locale, and embedded
        // quotes are doubled, so a"b becomes "A""B".
        return '"' + name.toUpperCase( java.util.Locale.ROOT ).replace( "\"", "\"\"" ) + '"';
    }

    /** Sessions run in UTC, so LOCALTIMESTAMP is the current UTC time. */
    @Override
    public String getDateAgeInSecondsExpression( String timestampSql )
    {
        return "DATEDIFF('second', " + timestampSql + ", LOCALTIMESTAMP)";
    }

    @Override
    public Set<String> getTables( DatabaseConnection connection ) throws SQLException
    {
        // Looks up the tables under schema "PUBLIC", with a null catalog argument.
        return getTables( connection, null, "PUBLIC" );
    }

    @Override
    public IDataImportHelper getDataImportHelper()
    {
        return new IDataImportHelper()
        {
            public void beginImport() throws SQLException
            {
                // Between beginImport and endImport, foreign keys are not checked, so rows can be
                // loaded in any order; if endImport never runs, the database stays that way.
                execute( "SET DATABASE REFERENTIAL INTEGRITY FALSE" );
            }

            public void endImport() throws SQLException
            {
                execute( "SET DATABASE REFERENTIAL INTEGRITY TRUE" );
            }
        };
    }

    private void execute( String sql ) throws SQLException
    {
        // try-with-resources closes the statement even when execute throws; the connection itself
        // stays open.
        try ( Statement statement = connection.getConnection().createStatement() )
        {
            statement.execute( sql );
        }
    }

    /**
     * Writes the database files and closes the database when it runs inside this server (a file
     * or in-memory database); a database reached through an HSQLDB server is left running.
     */
    @Override
    public void shutdown( DatabaseConnection connection ) throws SQLException
    {
        final String url = connection.getConnection().getMetaData().getURL();
        if ( !url.startsWith( "jdbc:hsqldb:file:" ) && !url.startsWith( "jdbc:hsqldb:mem:" ) )
            return;
        try ( Statement statement = connection.getConnection().createStatement() )
        {
            // SHUTDOWN closes the database for every connection to it, so nothing may use the
            // database after this call.
            statement.execute( "SHUTDOWN" );
        }
    }
}
