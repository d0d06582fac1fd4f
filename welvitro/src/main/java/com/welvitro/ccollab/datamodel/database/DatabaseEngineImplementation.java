/*
 * Gives the engine its relational database: one DatabaseConnection with its dialect, a query
 * monitor, and the creation, upgrade and removal of the data model's tables. getDatabaseCondition
 * compares the version stored in schemaversion with DATA_MODEL_VERSION. initializeDataStore and
 * upgradeDataStore run each per-dialect script from the one after the stored version up to that
 * number, recording each version as it completes. The constructor switches the session to UTC, and
 * utcCalendar matches it when time stamps are read and written. All statements run on the single
 * connection held by databaseConnection.
 */
package com.welvitro.ccollab.datamodel.database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.ccollab.database.CollaboratorStoredProcedures;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.util.UtcDateUtils;

/**
 * The engine's access to a relational database: the connection, its dialect, and the life cycle
 * of the data model's tables. The data model ships as numbered scripts per dialect
 * (schema-N-<dialect>.sql beside this class); table schemaversion holds the number of the last
 * one run. Sessions run in UTC, and time stamps are written and read in UTC.
 */
public class DatabaseEngineImplementation implements IEngineImplementationDataStore
{
    private static final Log LOG = LogFactory.getLog( DatabaseEngineImplementation.class );

    /** The version of the data model this server needs. */
    public static final int DATA_MODEL_VERSION = 3;

    /** The server's tables, in an order in which they can be dropped. */
    private static final String[] TABLES = { "review", "groupancestry", "groupgroups", "groupadmins", "groupusers", "groupdescription",
                                             "userversionaction", "hiddenversion",
                                             "reviewchangelistlog",
                                             "funfact", "collabtrigger",
                                             "scm", "scmconfig", "scmconfigtemplate",
                                             "remotesystemreviewrelation", "remotesystemreviewtemplaterelation", "remoteusermapping", "remotesystem",
                                             "lexemepattern", "highlightingschema", "reportfilter", "reporttemplate", "applicationstatelog",
                                             "assignment", "activity", "defect", "comment", "spreadsheetcell", "pagecoordinate", "conversation", "joinreviewchangelist", "filemetrics", "version", "changelist",
                                             "notification",
                                             "todo",
                                             "reviewevent",
                                             "reviewchecklistevent", "reviewchecklistitem",
                                             "checklistfield", "checklistitem", "checklist", "metadatavaluestring", "metadatavaluestringbig", "metadatavalueinteger", "metadataselectitem", "metadatadescription",
                                             "subscription", "grouptemplates", "reviewtemplatechecklists", "reviewtemplatelinks",
                                             "reviewtemplateremotesystems", "reviewtemplatefields", "externallink", "reviewtemplate", "role",
                                             "notificationtemplate",
                                             "licensedenial", "loginticket", "systemglobals", "user", "schemaversion" };

    /** The tables that hold the server's data (not its data model version), in the order they are created. */
    public static List<String> getDataTables()
    {
        final List<String> tables = new ArrayList<String>();
        for ( String table : TABLES )
            if ( !table.equals( "schemaversion" ) )
                tables.add( 0, table );
        return tables;
    }

    private final DatabaseConnection databaseConnection;
    private final QueryExecutionMonitor monitor;

    public DatabaseEngineImplementation( DatabaseConnection databaseConnection, QueryExecutionMonitor monitor ) throws SQLException
    {
        this.databaseConnection = databaseConnection;
        this.monitor = monitor;
        // MySQL gets its own session time zone syntax, and every other dialect gets the
        // SQL-standard interval form. Running it here sets the session to UTC before any other
        // statement on this connection. A failure makes construction throw SQLException.
        final String utcSession = getDialect().getType() == DatabaseDialectType.MYSQL ? "SET time_zone = '+00:00'"
            : "SET TIME ZONE INTERVAL '+00:00' HOUR TO MINUTE";
        try ( Statement statement = getConnection().createStatement() )
        {
            statement.execute( utcSession );
        }
    }

    public DatabaseConnection getDatabaseConnection()
    {
        return databaseConnection;
    }

    public Connection getConnection()
    {
        return databaseConnection.getConnection();
    }

    public IDatabaseDialect getDialect()
    {
        return databaseConnection.getDialect();
    }

    /** The report and search queries over this back-end's connection. */
    public ICollaboratorStoredProcedures getStoredProcedures()
    {
        // Builds a new object on every call, all over the same connection.
        return new CollaboratorStoredProcedures( getConnection(), getDialect() );
    }

    public QueryExecutionMonitor getQueryExecutionMonitor()
    {
        return monitor;
    }

    /** The calendar for reading and writing time stamps in UTC. */
    public static Calendar utcCalendar()
    {
        // Locale.ROOT keeps the calendar independent of the server's default locale.
        return Calendar.getInstance( UtcDateUtils.UTC_TIMEZONE, Locale.ROOT );
    }

    /** The data model version of the tables, 0 when there are none. */
    private int getStoredVersion( Set<String> tables ) throws SQLException
    {
        // Without the table the version is 0, which getDatabaseCondition reads as an empty or
        // unversioned database.
        if ( !tables.contains( "schemaversion" ) )
            return 0;
        try ( Statement statement = getConnection().createStatement();
              ResultSet rs = statement.executeQuery( "SELECT MAX(schemaversion_version) FROM schemaversion" ) )
        {
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    @Override
    public DatabaseCondition getDatabaseCondition() throws SQLException
    {
        final Set<String> tables = getDialect().getTables( databaseConnection );
        final int version = getStoredVersion( tables );
        // Version 0 with any listed table present means an unversioned database, which needs an
        // upgrade. No listed tables at all means a fresh database.
        if ( version == 0 )
        {
            for ( String table : TABLES )
                if ( tables.contains( table ) )
                    return DatabaseCondition.NEEDS_UPGRADE;
            return DatabaseCondition.NOT_INITIALIZED;
        }
        if ( version < DATA_MODEL_VERSION )
            return DatabaseCondition.NEEDS_UPGRADE;
        if ( version > DATA_MODEL_VERSION )
            return DatabaseCondition.TOO_NEW;
        return DatabaseCondition.COMPATIBLE;
    }

    @Override
    public void initializeDataStore() throws SQLException
    {
        // This is an upgrade without dropping. On an empty database the stored version is 0, so
        // every script from 1 runs.
        upgradeDataStore( false );
    }

    @Override
    public void upgradeDataStore( boolean destroy ) throws SQLException
    {
        // Dropping happens before the version is read, so the version then reads 0 (schemaversion
        // is gone) and every script runs.
        if ( destroy )
            dropTables();
        final int stored = getStoredVersion( getDialect().getTables( databaseConnection ) );
        if ( stored > DATA_MODEL_VERSION )
            throw new SQLException( "The database's data model (version " + stored + ") is newer than this server's (" + DATA_MODEL_VERSION + ")." );
        // For example, with stored version 1 and DATA_MODEL_VERSION 3, scripts 2 and 3 run in
        // turn. A stored version of 3 runs nothing.
        for ( int version = stored + 1; version <= DATA_MODEL_VERSION; version++ )
        {
            LOG.info( "Bringing the database to data model version " + version );
            // Each statement runs on its own. A failing one throws and stops the loop, and
            // schemaversion still names the last completed version, so a rerun starts again at the
            // failed script's first statement.
            for ( String sql : readScript( version ) )
                try ( Statement statement = getConnection().createStatement() )
                {
                    statement.execute( sql );
                }
            // The table is emptied and one row is written after each script, so it holds only the
            // last version reached. The first script must create schemaversion, since nothing else
            // here does.
            try ( PreparedStatement update = getConnection().prepareStatement( "DELETE FROM schemaversion" ) )
            {
                update.executeUpdate();
            }
            try ( PreparedStatement insert = getConnection().prepareStatement( "INSERT INTO schemaversion (schemaversion_version) VALUES (?)" ) )
            {
                insert.setInt( 1, version );
                insert.executeUpdate();
            }
        }
    }

    private void dropTables() throws SQLException
    {
        final Set<String> tables = getDialect().getTables( databaseConnection );
        try ( Statement statement = getConnection().createStatement() )
        {
            // IF EXISTS keeps this step from failing on a database without the view.
            statement.execute( "DROP VIEW IF EXISTS review_signatures_view" );
        }
        for ( String table : TABLES )
        {
            // Only tables the dialect reports are dropped, so a partly created database can still
            // be cleared.
            if ( !tables.contains( table ) )
                continue;
            LOG.warn( "Dropping table " + table );
            try ( Statement statement = getConnection().createStatement() )
            {
                // The name is passed through the dialect's normalized form before it goes into the
                // statement.
                statement.execute( "DROP TABLE " + getDialect().getNormalizedTableName( table ) );
            }
        }
    }

    /** The statements of the script that brings the data model to the version. */
    private List<String> readScript( int version ) throws SQLException
    {
        // For example, version 2 on a MYSQL dialect loads schema-2-mysql.sql from this class's
        // package.
        final String name = "schema-" + version + "-" + getDialect().getType().name().toLowerCase( Locale.ROOT ) + ".sql";
        final String text;
        try ( InputStream in = DatabaseEngineImplementation.class.getResourceAsStream( name ) )
        {
            // A missing script fails before any statement of that version runs, leaving the stored
            // version unchanged.
            if ( in == null )
                throw new SQLException( "missing data model script " + name );
            text = IOUtils.toString( in, StandardCharsets.UTF_8 );
        }
        catch ( IOException e )
        {
            throw new SQLException( "can't read data model script " + name, e );
        }
        final List<String> statements = new ArrayList<String>();
        final StringBuilder current = new StringBuilder();
        // Lines whose trimmed text starts with -- are skipped. A statement ends at a line whose
        // trimmed text ends in a semicolon, and that semicolon is removed. A semicolon inside a
        // line does not split a statement, and text after the last statement-ending line is
        // dropped.
        for ( String line : text.split( "\r?\n" ) )
        {
            if ( line.trim().startsWith( "--" ) )
                continue;
            current.append( line ).append( '\n' );
            if ( line.trim().endsWith( ";" ) )
            {
                final String sql = current.toString().trim();
                statements.add( sql.substring( 0, sql.length() - 1 ) );
                current.setLength( 0 );
            }
        }
        return statements;
    }

    /** Closes the connection. */
    public void close() throws SQLException
    {
        // This closes the shared connection, which any object from getStoredProcedures also uses.
        getConnection().close();
    }
    /** The data model version the database's tables have (see DATA_MODEL_VERSION), 0 when there are none. */
    public int getDataVersion() throws SQLException
    {
        // Reads the version the same way getDatabaseCondition does, against the tables the dialect
        // lists right now.
        return getStoredVersion( getDialect().getTables( databaseConnection ) );
    }
}
