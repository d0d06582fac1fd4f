/*
 * Writes database tables, file contents and exporter output into a package through
 * DataPackageWriter, and reads a package back by inserting every row with JDBC. Both dumps share
 * dumpTable, which turns one SELECT into a JSON object of lowercased column names and row arrays,
 * optionally blanking or replacing sensitive columns. dumpReview narrows each table's SELECT with
 * conditions from reviewRows and its helpers. Those helpers return SQL text with ? placeholders
 * and append the matching values to a shared list in text order, so the list must be bound in
 * order.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.utils.Hashing;

/**
 * Dumps the server's data to a data package and loads one into an empty data model (moving a
 * server to another database). A package holds product.properties (product, build, data model
 * version), one entry database/TABLE.json per table ({"columns": [...], "rows": [[...], ...]},
 * time stamps as milliseconds since 1970 UTC) and the file contents as files/MD5. Login tickets are
 * credentials and stay out: after a move users log in again.
 */
public final class DataPackageUtils
{
    private static final String PRODUCT_PROPERTIES = "product.properties";
    /**
     * Entry names are built from these parts; table review is stored as database/review.json, and
     * loadEverything strips the same prefix and suffix to get the table name back.
     */
    private static final String TABLE_PREFIX = "database/";
    private static final String TABLE_SUFFIX = ".json";
    private static final String FILE_PREFIX = "files/";
    /** The tables a dump leaves out: login tickets (credentials) and the stored reports, which the data model ships. */
    private static final List<String> SKIPPED_TABLES = Arrays.asList( "loginticket", "reporttemplate", "reportfilter" );
    /** The tables of a dump of the configuration only. */
    private static final List<String> CONFIGURATION_TABLES = Arrays.asList( "systemglobals" );
    /** Columns a cleaned dump leaves empty: who the users are and what gets them in. */
    private static final List<String> CLEANED_COLUMNS = Arrays.asList( "user_name", "user_email", "user_passwordhash", "user_firstname",
                                                                       "user_lastname", "user_phone", "user_department" );
    /**
     * Columns of names, paths and written text that a cleaned dump replaces with generic text: a login by User and the
     * user's id, other text by Text and a digest of it (so equal texts stay equal).
     */
    private static final List<String> OBFUSCATED_COLUMNS = Arrays.asList( "user_login", "review_title", "changelist_scmidentifier",
                                                                          "changelist_author", "changelist_comment", "version_filepath",
                                                                          "version_localpath", "version_scmversionname", "conversation_label",
                                                                          "comment_text", "defect_text", "defect_externalname",
                                                                          "notification_title", "notification_bodyplaintext",
                                                                          "notification_bodyhtml", "notification_url", "notification_cclist",
                                                                          "metadatavaluestring_value", "metadatavaluestringbig_value",
                                                                          "reviewchangelistlog_entry", "reviewchecklistitem_title",
                                                                          "groupdescription_title", "groupdescription_description",
                                                                          "groupdescription_ldapdn", "remoteusermapping_remoteuser",
                                                                          "remotesystemreviewrelation_title", "remotesystemreviewrelation_url",
                                                                          "remotesystem_config", "remotesystem_repo", "scm_configa", "scm_configb",
                                                                          "scm_configc", "scm_configd", "scm_confige" );
    /** Settings a cleaned dump leaves out. */
    private static final List<String> CLEANED_SETTINGS = Arrays.asList( "smtpPassword", "smtpUserName" );

    private DataPackageUtils()
    {
    }

    /**
     * Writes the data package: the tables (only the settings when justConfiguration), the file
     * contents when withFileContent, without personal data, passwords, names, paths, texts and file content when withCleaning, then
     * what the exporters add.
     */
    public static void dumpEverything( OutputStream out, Engine engine, List<DataPackageWriter.IDataExporter> exporters, boolean justConfiguration,
                                       boolean withFileContent, boolean withCleaning, IProgressMonitor monitor ) throws IOException
    {
        // Keeps the data model's table order; with justConfiguration only tables in
        // CONFIGURATION_TABLES remain, and the skipped tables are left out either way.
        final List<String> tables = new ArrayList<String>();
        for ( String table : DatabaseEngineImplementation.getDataTables() )
            if ( !SKIPPED_TABLES.contains( table ) && ( !justConfiguration || CONFIGURATION_TABLES.contains( table ) ) )
                tables.add( table );
        // One unit per table, one per exporter and one for the file-content step, which is counted
        // even when no content is written; for example, 40 tables and 2 exporters give 43.
        monitor.beginTask( "Writing the data package", tables.size() + exporters.size() + 1 );
        final DataPackageWriter writer = new DataPackageWriter( out );
        final Properties product = new Properties();
        product.setProperty( "product", Product.current.getProductName() );
        product.setProperty( "build", Integer.toString( Product.current.getProductBuild() ) );
        product.setProperty( "datamodel", Integer.toString( DatabaseEngineImplementation.DATA_MODEL_VERSION ) );
        // product.properties comes first; loadEverything refuses a package that lacks it or has
        // another datamodel value.
        product.store( writer.putEntry( PRODUCT_PROPERTIES ), null );
        final Connection connection = engine.getImplData().getConnection();
        for ( String table : tables )
        {
            try
            {
                // Each table gets its own entry stream from the writer, and dumpTable writes
                // straight into it.
                dumpTable( connection, table, withCleaning, writer.putEntry( TABLE_PREFIX + table + TABLE_SUFFIX ) );
            }
            catch ( SQLException e )
            {
                // A failed query aborts the whole dump with a DataModelException that names the
                // table and keeps the SQLException as its cause.
                throw new DataModelException( "Could not read table " + table + ": " + e.getMessage(), e );
            }
            monitor.worked( 1 );
        }
        // Contents are written only for a full dump; justConfiguration overrides withFileContent.
        if ( withFileContent && !justConfiguration )
        {
            final ILargeObjectStore store = engine.getLargeObjectStore();
            // Writes every content in the large object store, not only those that versions refer
            // to; each stream is closed before the next is read.
            store.accept( md5 -> {
                try ( InputStream content = store.read( md5 ) )
                {
                    putContent( writer, md5, content, withCleaning );
                }
                return true;
            } );
        }
        // Counts the file-content step whether or not it ran, matching the extra unit in
        // beginTask.
        monitor.worked( 1 );
        for ( DataPackageWriter.IDataExporter exporter : exporters )
        {
            // Exporters run after the tables and contents, in list order, and each adds its own
            // entries.
            exporter.export( writer );
            monitor.worked( 1 );
        }
        writer.finish();
        monitor.done();
    }

    /** Adds the file content; cleaned, its letters and digits become x (its lines stay). */
    private static void putContent( DataPackageWriter writer, String md5, InputStream content, boolean withCleaning ) throws IOException
    {
        // Uncleaned content is passed on as a stream. Cleaned content is read whole into memory as
        // UTF-8 and rewritten, so "int a1 = 2;" becomes "xxx xx = x;" while spaces, punctuation
        // and line breaks stay. Either way the entry keeps the original MD5 name.
        if ( !withCleaning )
            writer.putEntry( FILE_PREFIX + md5, content );
        else
            writer.putEntry( FILE_PREFIX + md5 ).write( IOUtils.toString( content, StandardCharsets.UTF_8 ).replaceAll( "[\\p{L}\\p{N}]", "x" )
                                                                .getBytes( StandardCharsets.UTF_8 ) );
    }

    private static void dumpTable( Connection connection, String table, boolean withCleaning, OutputStream out ) throws SQLException, IOException
    {
        // A null condition and an empty parameter list select every row.
        dumpTable( connection, table, null, new ArrayList<Object>(), withCleaning, out );
    }

    /** Writes the rows of the table that the condition (null: all) selects, its values the parameters. */
    private static void dumpTable( Connection connection, String table, String condition, List<Object> parameters, boolean withCleaning,
                                   OutputStream out ) throws SQLException, IOException
    {
        // Uses a fresh generator per table, writing into the entry stream; AUTO_CLOSE_TARGET is
        // disabled so the generator never closes that stream, which belongs to the writer.
        final JsonGenerator json = new ObjectMapper().getFactory().createGenerator( out );
        json.disable( JsonGenerator.Feature.AUTO_CLOSE_TARGET );
        // The table name and condition are spliced into the SQL text; only the condition's values
        // go through placeholders, bound in list order below.
        try ( PreparedStatement statement = connection.prepareStatement( "SELECT * FROM " + table + ( condition == null ? "" : " WHERE " + condition ) ) )
        {
            for ( int i = 0; i < parameters.size(); i++ )
                statement.setObject( i + 1, parameters.get( i ) );
            final ResultSet rs = statement.executeQuery();
            final ResultSetMetaData meta = rs.getMetaData();
            json.writeStartObject();
            json.writeArrayFieldStart( "columns" );
            for ( int i = 1; i <= meta.getColumnCount(); i++ )
                json.writeString( meta.getColumnLabel( i ).toLowerCase( java.util.Locale.ROOT ) );
            json.writeEndArray();
            json.writeArrayFieldStart( "rows" );
            while ( rs.next() )
            {
                // Cleaning drops whole settings rows whose key is in CLEANED_SETTINGS; thanks to
                // the short-circuit, the key column is read only for systemglobals.
                if ( withCleaning && table.equals( "systemglobals" ) && CLEANED_SETTINGS.contains( rs.getString( "systemglobals_key" ) ) )
                    continue;
                json.writeStartArray();
                for ( int i = 1; i <= meta.getColumnCount(); i++ )
                {
                    final String column = meta.getColumnLabel( i ).toLowerCase( java.util.Locale.ROOT );
                    final int type = meta.getColumnType( i );
                    if ( withCleaning && CLEANED_COLUMNS.contains( column ) )
                        json.writeNull();
                    else if ( withCleaning && OBFUSCATED_COLUMNS.contains( column ) && rs.getString( i ) != null )
                        json.writeString( column.equals( "user_login" ) ? "User" + rs.getInt( "user_id" )
                                                                        : "Text-" + Hashing.getMD5( rs.getString( i ).getBytes( StandardCharsets.UTF_8 ) ).substring( 0, 8 ) );
                    else if ( type == Types.TIMESTAMP || type == Types.DATE )
                    {
                        // Dates and time stamps are read in the UTC calendar and written as
                        // milliseconds, the form loadTable turns back into a Timestamp.
                        final Timestamp timestamp = rs.getTimestamp( i, DatabaseEngineImplementation.utcCalendar() );
                        if ( timestamp == null )
                            json.writeNull();
                        else
                            json.writeNumber( timestamp.getTime() );
                    }
                    else
                    {
                        // Any Number, integral or not, is written through longValue; every other
                        // value is written as the column's string form.
                        final Object value = rs.getObject( i );
                        if ( value == null )
                            json.writeNull();
                        else if ( value instanceof Number )
                            json.writeNumber( ( (Number) value ).longValue() );
                        else
                            json.writeString( rs.getString( i ) );
                    }
                }
                json.writeEndArray();
            }
            json.writeEndArray();
            json.writeEndObject();
            rs.close();
        }
        // Flushing pushes buffered JSON into the entry stream; the generator itself is not closed.
        json.flush();
    }

    /**
     * Loads a data package into the engine's data model, which must hold no data yet (see
     * IEngineImplementationDataStore.initializeDataStore), with the file contents it holds.
     *
     * @throws DataModelException when the package is of another data model version or names a
     *             table or column the data model doesn't have
     */
    public static void loadEverything( InputStream in, Engine engine, IProgressMonitor monitor ) throws IOException
    {
        // Table JSON is buffered by name until the whole package is read, because the version
        // check needs product.properties, which may appear anywhere in the zip.
        final Map<String, byte[]> tables = new HashMap<String, byte[]>();
        Properties product = null;
        final ZipInputStream zip = new ZipInputStream( in );
        for ( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() )
        {
            // Entries with other names are ignored, and a repeated table name replaces the earlier
            // data. File contents go to the large object store as soon as they are read, under the
            // name after files/, before the version and table checks below.
            final String name = entry.getName();
            if ( name.equals( PRODUCT_PROPERTIES ) )
            {
                product = new Properties();
                product.load( new ByteArrayInputStream( IOUtils.toByteArray( zip ) ) );
            }
            else if ( name.startsWith( TABLE_PREFIX ) && name.endsWith( TABLE_SUFFIX ) )
                tables.put( name.substring( TABLE_PREFIX.length(), name.length() - TABLE_SUFFIX.length() ), IOUtils.toByteArray( zip ) );
            else if ( name.startsWith( FILE_PREFIX ) )
                engine.getLargeObjectStore().write( name.substring( FILE_PREFIX.length() ), zip );
        }
        final String version = Integer.toString( DatabaseEngineImplementation.DATA_MODEL_VERSION );
        // A missing product.properties is treated like a wrong version; the comparison is on the
        // decimal string, so the property must read exactly as Integer.toString gives it.
        if ( product == null || !version.equals( product.getProperty( "datamodel" ) ) )
            throw new DataModelException( "The data package is not of data model version " + version + ".", null );
        final List<String> known = DatabaseEngineImplementation.getDataTables();
        // Every table name is checked before any row is inserted, so an unknown table fails the
        // load with nothing yet written to the database.
        for ( String table : tables.keySet() )
            if ( !known.contains( table ) )
                throw new DataModelException( "The data model has no table " + table + ".", null );
        monitor.beginTask( "Loading the data package", tables.size() );
        final Connection connection = engine.getImplData().getConnection();
        // Tables load in the data model's own order rather than the package's entry order; known
        // tables missing from the package are skipped.
        for ( String table : known )
        {
            if ( !tables.containsKey( table ) )
                continue;
            try
            {
                // Each table's JSON is parsed only when its turn comes.
                loadTable( connection, table, new ObjectMapper().readTree( tables.get( table ) ) );
            }
            catch ( SQLException e )
            {
                throw new DataModelException( "Could not load table " + table + ": " + e.getMessage(), e );
            }
            monitor.worked( 1 );
        }
        monitor.done();
    }

    private static void loadTable( Connection connection, String table, JsonNode data ) throws SQLException
    {
        final Map<String, Integer> types = new HashMap<String, Integer>();
        // WHERE 1 = 0 returns no rows but still gives the column types, keyed by lowercased label
        // like the dump's column names.
        try ( Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery( "SELECT * FROM " + table + " WHERE 1 = 0" ) )
        {
            final ResultSetMetaData meta = rs.getMetaData();
            for ( int i = 1; i <= meta.getColumnCount(); i++ )
                types.put( meta.getColumnLabel( i ).toLowerCase( java.util.Locale.ROOT ), meta.getColumnType( i ) );
        }
        final List<String> columns = new ArrayList<String>();
        // Every column named in the package must exist. Columns the table has but the package
        // lacks are left out of the INSERT, so the database fills them as it would for any omitted
        // column.
        for ( JsonNode column : data.get( "columns" ) )
        {
            if ( !types.containsKey( column.asText() ) )
                throw new DataModelException( "Table " + table + " has no column " + column.asText() + ".", null );
            columns.add( column.asText() );
        }
        final StringBuilder sql = new StringBuilder( "INSERT INTO " ).append( table ).append( " (" ).append( String.join( ", ", columns ) )
                                                                    .append( ") VALUES (" );
        // One placeholder per package column; for example, three columns give INSERT INTO t (a, b,
        // c) VALUES (?, ?, ?).
        for ( int i = 0; i < columns.size(); i++ )
            sql.append( i == 0 ? "?" : ", ?" );
        try ( PreparedStatement insert = connection.prepareStatement( sql.append( ")" ).toString() ) )
        {
            for ( JsonNode row : data.get( "rows" ) )
            {
                for ( int i = 0; i < columns.size(); i++ )
                {
                    // A row shorter than the column list gives null from get, which is bound as
                    // SQL null of the column's type.
                    final JsonNode value = row.get( i );
                    final int type = types.get( columns.get( i ) );
                    // Date and time stamp columns take the value as milliseconds in UTC, matching
                    // dumpTable; other numbers bind as long, and anything else as text.
                    if ( value == null || value.isNull() )
                        insert.setNull( i + 1, type );
                    else if ( type == Types.TIMESTAMP || type == Types.DATE )
                        insert.setTimestamp( i + 1, new Timestamp( value.asLong() ), DatabaseEngineImplementation.utcCalendar() );
                    else if ( value.isNumber() )
                        insert.setLong( i + 1, value.asLong() );
                    else
                        insert.setString( i + 1, value.asText() );
                }
                // Runs one INSERT per row on the connection as it is; no transaction is opened
                // here.
                insert.executeUpdate();
            }
        }
    }

    /**
     * Writes the data package of the reviews (at least one), in the format of dumpEverything: of
     * the tables that hold review content only the rows of the reviews (the reviews, the rows that
     * name one of them, their changelists with their versions and the versions those are compared
     * with, the page pins on those versions, the events of their checklist items and the values
     * of their review, participant and defect custom fields), the other tables (users, groups,
     * settings, templates and the rest of the configuration) whole; the contents of those versions
     * when withFileContent; without personal data, passwords, names, paths, texts and file content when withCleaning; then what the
     * exporters add.
     */
    public static void dumpReview( OutputStream out, List<DataPackageWriter.IDataExporter> exporters, Engine engine,
                                   List<com.welvitro.ccollab.datamodel.Review> reviews, boolean withFileContent, boolean withCleaning,
                                   IProgressMonitor monitor ) throws IOException
    {
        // An empty list would make in() produce no placeholders and give the SQL an empty IN ().
        if ( reviews.isEmpty() )
            throw new IllegalArgumentException( "A review dump needs a review" );
        final List<Integer> ids = new ArrayList<Integer>();
        for ( com.welvitro.ccollab.datamodel.Review review : reviews )
            ids.add( review.getId() );
        final List<String> tables = new ArrayList<String>();
        // Unlike dumpEverything, all tables that are not skipped are dumped; reviewRows decides
        // per table whether only the reviews' rows or every row goes out.
        for ( String table : DatabaseEngineImplementation.getDataTables() )
            if ( !SKIPPED_TABLES.contains( table ) )
                tables.add( table );
        monitor.beginTask( "Writing the data package of the reviews", tables.size() + exporters.size() + 1 );
        final DataPackageWriter writer = new DataPackageWriter( out );
        final Properties product = new Properties();
        product.setProperty( "product", Product.current.getProductName() );
        product.setProperty( "build", Integer.toString( Product.current.getProductBuild() ) );
        product.setProperty( "datamodel", Integer.toString( DatabaseEngineImplementation.DATA_MODEL_VERSION ) );
        product.store( writer.putEntry( PRODUCT_PROPERTIES ), null );
        final Connection connection = engine.getImplData().getConnection();
        try
        {
            for ( String table : tables )
            {
                final List<Object> parameters = new ArrayList<Object>();
                // Uses a fresh parameter list per table, because reviewRows appends the values its
                // condition needs, in placeholder order.
                final String condition = reviewRows( connection, table, ids, parameters );
                dumpTable( connection, table, condition, parameters, withCleaning, writer.putEntry( TABLE_PREFIX + table + TABLE_SUFFIX ) );
                monitor.worked( 1 );
            }
            // Writes only the contents of the versions that reviewVersions selects; that query is
            // built again here, so its parameters are rebuilt too.
            if ( withFileContent )
            {
                final List<Object> parameters = new ArrayList<Object>();
                final String versions = reviewVersions( ids, parameters );
                final ILargeObjectStore store = engine.getLargeObjectStore();
                try ( PreparedStatement select = connection.prepareStatement(
                    "SELECT DISTINCT version_md5 FROM version WHERE version_md5 IS NOT NULL AND version_id IN (" + versions + ")" ) )
                {
                    for ( int i = 0; i < parameters.size(); i++ )
                        select.setObject( i + 1, parameters.get( i ) );
                    try ( ResultSet rs = select.executeQuery() )
                    {
                        while ( rs.next() )
                        {
                            final String md5 = rs.getString( 1 );
                            // A digest with no stored content is skipped rather than failing the
                            // dump.
                            if ( !store.exists( md5 ) )
                                continue;
                            try ( InputStream content = store.read( md5 ) )
                            {
                                putContent( writer, md5, content, withCleaning );
                            }
                        }
                    }
                }
            }
        }
        catch ( SQLException e )
        {
            // Any SQLException, whether from a table or from the content query, aborts the dump
            // with a message naming the review ids.
            throw new DataModelException( "Could not read the data of the reviews " + ids + ": " + e.getMessage(), e );
        }
        // Counts the content step even when withFileContent is false.
        monitor.worked( 1 );
        for ( DataPackageWriter.IDataExporter exporter : exporters )
        {
            exporter.export( writer );
            monitor.worked( 1 );
        }
        writer.finish();
        monitor.done();
    }

    /**
     * The condition that selects the table's rows of the reviews (see dumpReview), adding its
     * values to the parameters; null for a table that is dumped whole.
     */
    private static String reviewRows( Connection connection, String table, List<Integer> ids, List<Object> parameters ) throws SQLException
    {
        // Tables with their own link to the reviews are matched by name; the rest fall through to
        // the metadata and review id checks.
        switch ( table )
        {
            case "review":
                return "review_id IN (" + in( ids, parameters ) + ")";
            case "version":
                // Selects the versions of the reviews' changelists plus the versions they are
                // compared with.
                return "version_id IN (" + reviewVersions( ids, parameters ) + ")";
            case "changelist":
                // Keeps the changelists that own any of those versions, including those of the
                // compared-with versions, and every changelist joined to the reviews. Values go in
                // as the 2n ids from reviewVersions, then the n ids from the join, so 2 reviews
                // give 6 values.
                return "changelist_id IN (SELECT version_changelistid FROM version WHERE version_id IN (" + reviewVersions( ids, parameters )
                       + ")) OR changelist_id IN (" + reviewChangelists( ids, parameters ) + ")";
            case "pagecoordinate":
                return "pagecoordinate_versionid IN (" + reviewVersions( ids, parameters ) + ")";
            case "reviewchecklistevent":
                // Events are reached through their items, which are selected by
                // reviewchecklistitem_reviewid.
                return "reviewchecklistevent_itemid IN (SELECT reviewchecklistitem_id FROM reviewchecklistitem WHERE reviewchecklistitem_reviewid IN ("
                       + in( ids, parameters ) + "))";
            default:
                break;
        }
        if ( table.startsWith( "metadatavalue" ) )
        {
            // This branch applies to every table whose name starts with metadatavalue, and it runs
            // before the lookup of a review id column.
            final String reviewFields = "SELECT metadatadescription_id FROM metadatadescription WHERE metadatadescription_category IN (?, ?)";
            parameters.add( "AdminReviewFields" );
            parameters.add( "AdminReviewParticipantFields" );
            // Keeps every row except values of review or participant fields whose target is not
            // one of the reviews, and values of defect fields whose target is not a defect of the
            // reviews; values of other field categories are kept whole.
            final String condition = "NOT (" + table + "_fieldid IN (" + reviewFields + ") AND " + table + "_targetid NOT IN (" + in( ids, parameters )
                                     + "))";
            // The parameters follow text order: the two category names, the ids, this defect
            // category, then the ids again.
            parameters.add( "AdminDefectFields" );
            return condition + " AND NOT (" + table + "_fieldid IN (SELECT metadatadescription_id FROM metadatadescription "
                   + "WHERE metadatadescription_category = ?) AND " + table + "_targetid NOT IN (SELECT defect_id FROM defect WHERE defect_reviewid IN ("
                   + in( ids, parameters ) + ")))";
        }
        // Any other table is filtered by a TABLE_reviewid column when it has one, found by a
        // case-insensitive label match. For example, defect with reviews 3 and 8 gives
        // defect_reviewid IN (?, ?), with 3 and 8 appended.
        try ( Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery( "SELECT * FROM " + table + " WHERE 1 = 0" ) )
        {
            final ResultSetMetaData meta = rs.getMetaData();
            for ( int i = 1; i <= meta.getColumnCount(); i++ )
                if ( meta.getColumnLabel( i ).equalsIgnoreCase( table + "_reviewid" ) )
                    return table + "_reviewid IN (" + in( ids, parameters ) + ")";
        }
        // Null makes dumpTable select the whole table.
        return null;
    }

    /** A query of the ids of the reviews' changelists, adding its values to the parameters. */
    private static String reviewChangelists( List<Integer> ids, List<Object> parameters )
    {
        // Appends the ids once; callers embed the result inside an IN (...) of their own.
        return "SELECT joinreviewchangelist_changelistid FROM joinreviewchangelist WHERE joinreviewchangelist_reviewid IN (" + in( ids, parameters )
               + ")";
    }

    /**
     * A query of the ids of the versions of the reviews' changelists and of the versions those are
     * compared with, adding its values to the parameters.
     */
    private static String reviewVersions( List<Integer> ids, List<Object> parameters )
    {
        // Calls reviewChangelists twice, so the ids are appended twice, matching the two
        // subqueries in text order; the UNION adds each compared-with version id and skips
        // versions that have none.
        final String versions = "SELECT version_id FROM version WHERE version_changelistid IN (" + reviewChangelists( ids, parameters ) + ")";
        return versions + " UNION SELECT version_previousversionid FROM version WHERE version_previousversionid IS NOT NULL AND version_changelistid IN ("
               + reviewChangelists( ids, parameters ) + ")";
    }

    /** The placeholders of the ids, adding them to the parameters. */
    private static String in( List<Integer> ids, List<Object> parameters )
    {
        // For ids 3 and 8 this returns "?, ?" and appends 3 then 8. Because Java builds the
        // enclosing strings left to right, each call's values land in the same order as its
        // placeholders.
        final StringBuilder placeholders = new StringBuilder();
        for ( Integer id : ids )
        {
            placeholders.append( placeholders.length() == 0 ? "?" : ", ?" );
            parameters.add( id );
        }
        return placeholders.toString();
    }
}
