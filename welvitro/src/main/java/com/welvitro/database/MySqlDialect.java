/*
 * Gives the MySQL and MariaDB forms of the dialect operations on top of AbstractDatabaseDialect:
 * backtick quoting and backslash-aware string literals. It also supplies the TIMESTAMPDIFF age
 * expression, a table lookup in the connection's current catalog and an import helper that turns
 * foreign-key checks off and on. The database server runs separately, so shutdown does nothing.
 */
package com.welvitro.database;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.database.dataimport.IDataImportHelper;

/**
 * MySQL and MariaDB.
 */
final class MySqlDialect extends AbstractDatabaseDialect
{
    MySqlDialect( DatabaseConnection connection )
    {
        super( connection );
    }

    @Override
    public DatabaseDialectType getType()
    {
        return DatabaseDialectType.MYSQL;
    }

    @Override
    public String getEscapedDatabaseObjectName( String name )
    {
        // Case is kept and embedded backticks are doubled, so my`t becomes `my``t`.
        return '`' + name.replace( "`", "``" ) + '`';
    }

    /** Backslashes escape in MySQL string literals, so they are doubled as well. */
    @Override
    public String getStringConstant( String value )
    {
        // Null is handled first, because replace on null would throw. Backslashes are doubled
        // before the superclass quotes the text, so a value with one backslash gets two, which
        // MySQL reads back as one.
        return value == null ? "NULL" : super.getStringConstant( value.replace( "\\", "\\\\" ) );
    }

    /** Sessions run in UTC, so NOW() is the current UTC time. */
    @Override
    public String getDateAgeInSecondsExpression( String timestampSql )
    {
        return "TIMESTAMPDIFF(SECOND, " + timestampSql + ", NOW())";
    }

    @Override
    public Set<String> getTables( DatabaseConnection connection ) throws SQLException
    {
        // MySQL treats each database as a catalog, so the current catalog selects this
        // connection's database, and no schema is given.
        return getTables( connection, connection.getConnection().getCatalog(), null );
    }

    @Override
    public IDataImportHelper getDataImportHelper()
    {
        return new IDataImportHelper()
        {
            public void beginImport() throws SQLException
            {
                // FOREIGN_KEY_CHECKS is a session variable, so only this dialect's own connection
                // is affected; the dump has to be loaded through that same connection for the
                // checks to be off.
                execute( "SET FOREIGN_KEY_CHECKS = 0" );
            }

            public void endImport() throws SQLException
            {
                execute( "SET FOREIGN_KEY_CHECKS = 1" );
            }
        };
    }

    private void execute( String sql ) throws SQLException
    {
        try ( Statement statement = connection.getConnection().createStatement() )
        {
            statement.execute( sql );
        }
    }

    /** The database server runs apart from this server and stays up: there is nothing to close. */
    @Override
    public void shutdown( DatabaseConnection connection )
    {
    }
}
