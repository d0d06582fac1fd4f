/*
 * Builds and runs the SQL behind reports and searches, returning IQueryResultStream rows whose
 * column names are the lower-cased labels of the select list. Report methods collect conditions in
 * a StringBuilder and parameters in a list. The helpers period, like and changelistWhere append to
 * both in step, so each ? lines up with its value. queryAtMost binds the list and writes Date
 * values as UTC time stamps, and ResultSetStream reads time stamp columns back in UTC, so dates
 * round-trip without a time-zone shift. Callers must close each returned stream to release its
 * statement.
 */
package com.welvitro.ccollab.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.CommentType;

/**
 * The report and search queries over a database connection. Time stamps are read in UTC.
 */
public class CollaboratorStoredProcedures extends AbstractCollaboratorStoredProcedures
{
    public CollaboratorStoredProcedures( Connection connection, IDatabaseDialect dialect )
    {
        super( connection, dialect );
    }

    @Override
    public IQueryResultStream queryDynamicReport( int maxNumRows, String query )
    {
        try
        {
            // A plain Statement runs the caller's SQL text unchanged, and the returned stream
            // takes over the statement.
            final Statement statement = connection.createStatement();
            // A positive limit caps the rows; zero or less returns every row.
            if ( maxNumRows > 0 )
                statement.setMaxRows( maxNumRows );
            return new ResultSetStream( statement, statement.executeQuery( query ) );
        }
        catch ( SQLException e )
        {
            // Failures surface as the unchecked DataModelException carrying the driver's message.
            throw new DataModelException( "Could not run the report query: " + e.getMessage(), e );
        }
    }

    @Override
    public Number queryMaxId( String table )
    {
        // The table name is concatenated into the SQL, so only names in the data model's table
        // list are accepted.
        if ( !DatabaseEngineImplementation.getDataTables().contains( table ) )
            throw new IllegalArgumentException( "not a table of the data model: " + table );
        final String name = dialect.getNormalizedTableName( table );
        // The aggregate always yields exactly one row, whose single cell is null when the table
        // has no rows.
        final IQueryResultStream result = queryDynamicReport( 1, "SELECT MAX(" + dialect.getNormalizedFieldName( name, "id" ) + ") FROM " + name );
        try
        {
            return (Number) result.read()[ 0 ];
        }
        finally
        {
            // Closing in finally releases the statement even when the cast or the read throws.
            result.close();
        }
    }

    /** Runs the query with the values as its parameters (dates as UTC time stamps). */
    private IQueryResultStream query( String sql, List<Object> values )
    {
        // A limit of zero means no row limit in queryAtMost.
        return queryAtMost( 0, sql, values );
    }

    /** Adds the condition on a time stamp column for the bounds that are not null. */
    private static void period( StringBuilder where, List<Object> values, String column, Date start, Date end )
    {
        // Both bounds are inclusive. Whether a condition starts with WHERE or AND depends only on
        // whether where is still empty; for example, a start alone on an empty where gives " WHERE
        // col >= ?" with values [start].
        if ( start != null )
        {
            where.append( where.length() == 0 ? " WHERE " : " AND " ).append( column ).append( " >= ?" );
            values.add( start );
        }
        if ( end != null )
        {
            where.append( where.length() == 0 ? " WHERE " : " AND " ).append( column ).append( " <= ?" );
            values.add( end );
        }
    }

    /** Adds "LOWER(column) LIKE LOWER(pattern)" unless the pattern is null; an empty column counts as "". */
    private static void like( StringBuilder where, List<Object> values, String column, String pattern )
    {
        // The caller's own % and _ wildcards pass through unescaped; lower-casing both sides is
        // what makes the match case-insensitive.
        if ( pattern == null )
            return;
        where.append( where.length() == 0 ? " WHERE " : " AND " ).append( "LOWER(COALESCE(" ).append( column ).append( ", '')) LIKE ?" );
        values.add( pattern.toLowerCase( Locale.ROOT ) );
    }

    @Override
    public ITypedInputStream<ApplicationStateLogEntry> queryReportApplicationStateLog( Date start, Date end )
    {
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        period( where, values, "applicationstatelog_snapshotdate", start, end );
        // Sorted by snapshot date ascending, so entries come oldest first.
        final IQueryResultStream rows = query( "SELECT applicationstatelog_snapshotdate, applicationstatelog_numusersloggedin, "
                                               + "applicationstatelog_numusersactivepastmonth FROM applicationstatelog" + where
                                               + " ORDER BY applicationstatelog_snapshotdate", values );
        return new ITypedInputStream<ApplicationStateLogEntry>()
        {
            @Override
            public ApplicationStateLogEntry read()
            {
                // A null row marks the end and is passed on as null; otherwise the snapshot cell
                // is cast to Date and both counts are narrowed to int.
                final Object[] row = rows.read();
                return row == null ? null : new ApplicationStateLogEntry( (Date) row[ 0 ], ( (Number) row[ 1 ] ).intValue(), ( (Number) row[ 2 ] ).intValue() );
            }

            @Override
            public void close()
            {
                // Closing the typed stream closes the rows and, through them, their statement.
                rows.close();
            }
        };
    }

    @Override
    public IQueryResultStream queryReportUserlist( String loginPattern, String namePattern )
    {
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        // With both patterns null there is no WHERE, so every user is listed.
        like( where, values, "user_login", loginPattern );
        like( where, values, "user_name", namePattern );
        // The user table's name goes through the dialect, unlike the other table names written
        // literally in this class.
        return query( "SELECT user_login AS login, user_name AS fullname, user_email AS email, user_lastlogin AS lastlogin, user_active AS active FROM "
                      + dialect.getNormalizedTableName( "user" ) + where + " ORDER BY user_login", values );
    }

    @Override
    public IQueryResultStream queryReportChangesList( Date start, Date end )
    {
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<Object>();
        period( where, values, "c.changelist_date", start, end );
        // The correlated subquery counts each changelist's reviews, giving 0 for a changelist that
        // was never reviewed; ties on date are ordered by id so the order is stable.
        return query( "SELECT c.changelist_id AS id, c.changelist_scmidentifier AS scmidentifier, c.changelist_author AS author, "
                      + "c.changelist_date AS changelistdate, c.changelist_comment AS changelistcomment, (SELECT COUNT(*) FROM joinreviewchangelist j "
                      + "WHERE j.joinreviewchangelist_changelistid = c.changelist_id) AS reviewcount FROM changelist c" + where
                      + " ORDER BY c.changelist_date DESC, c.changelist_id DESC", values );
    }

    /** The conditions on changelists that the changelist reports share. */
    private static StringBuilder changelistWhere( List<Object> values, Date start, Date end, String scmIdentifier, String authorPattern )
    {
        final StringBuilder where = new StringBuilder();
        // Conditions are appended in the order period, identifier, author, and the values follow
        // that same order.
        period( where, values, "c.changelist_date", start, end );
        // A null or blank identifier adds no condition; otherwise the trimmed value must match
        // exactly, whereas the author is matched as a LIKE pattern.
        if ( scmIdentifier != null && !scmIdentifier.trim().isEmpty() )
        {
            where.append( where.length() == 0 ? " WHERE " : " AND " ).append( "c.changelist_scmidentifier = ?" );
            values.add( scmIdentifier.trim() );
        }
        like( where, values, "c.changelist_author", authorPattern );
        return where;
    }

    @Override
    public IQueryResultStream queryReportReviewsByChangelist( Date start, Date end, String scmIdentifier, String authorPattern )
    {
        final List<Object> values = new ArrayList<Object>();
        final StringBuilder where = changelistWhere( values, start, end, scmIdentifier, authorPattern );
        // The inner joins drop changelists that have no review and repeat a changelist once for
        // each review it belongs to.
        return query( "SELECT c.changelist_id AS id, c.changelist_scmidentifier AS scmidentifier, c.changelist_author AS author, "
                      + "c.changelist_date AS changelistdate, r.review_id AS reviewid, r.review_title AS reviewtitle, r.review_phaseid AS reviewphase "
                      + "FROM changelist c INNER JOIN joinreviewchangelist j ON (j.joinreviewchangelist_changelistid = c.changelist_id) "
                      + "INNER JOIN review r ON (r.review_id = j.joinreviewchangelist_reviewid)" + where
                      + " ORDER BY c.changelist_date DESC, c.changelist_id DESC, r.review_id", values );
    }

    @Override
    public IQueryResultStream queryReportUnreviewedChangelists( Date start, Date end, String scmIdentifier, String authorPattern )
    {
        final List<Object> values = new ArrayList<Object>();
        // The NOT EXISTS condition appended next adds no ?, so the values filled here stay aligned
        // with the placeholders.
        final StringBuilder where = changelistWhere( values, start, end, scmIdentifier, authorPattern );
        where.append( where.length() == 0 ? " WHERE " : " AND " )
             .append( "NOT EXISTS (SELECT 1 FROM joinreviewchangelist j WHERE j.joinreviewchangelist_changelistid = c.changelist_id)" );
        return query( "SELECT c.changelist_id AS id, c.changelist_scmidentifier AS scmidentifier, c.changelist_author AS author, "
                      + "c.changelist_date AS changelistdate, c.changelist_comment AS changelistcomment FROM changelist c" + where
                      + " ORDER BY c.changelist_date DESC, c.changelist_id DESC", values );
    }

    /** A result set read row by row; closing it closes its statement. */
    private static final class ResultSetStream implements IQueryResultStream
    {
        private final Statement statement;
        private final ResultSet rs;
        /**
         * Column labels are lower-cased with Locale.ROOT, so the SQL's aliases read the same
         * whatever case the database reports them in.
         */
        private final String[] columnNames;
        /**
         * The JDBC type of each column, kept so that read can tell which columns are time stamps.
         */
        private final int[] types;

        ResultSetStream( Statement statement, ResultSet rs ) throws SQLException
        {
            this.statement = statement;
            this.rs = rs;
            final ResultSetMetaData meta = rs.getMetaData();
            columnNames = new String[ meta.getColumnCount() ];
            types = new int[ columnNames.length ];
            for ( int i = 0; i < columnNames.length; i++ )
            {
                // Labels are used rather than names, so callers see the AS aliases.
                columnNames[ i ] = meta.getColumnLabel( i + 1 ).toLowerCase( Locale.ROOT );
                types[ i ] = meta.getColumnType( i + 1 );
            }
        }

        @Override
        public String[] getColumnNames()
        {
            // Returns a copy, so callers cannot change the stream's own names.
            return columnNames.clone();
        }

        @Override
        public Object[] read()
        {
            try
            {
                // Returns null once the rows are exhausted; callers read until then.
                if ( !rs.next() )
                    return null;
                final Object[] row = new Object[ columnNames.length ];
                for ( int i = 0; i < row.length; i++ )
                    row[ i ] = types[ i ] == Types.TIMESTAMP ? rs.getTimestamp( i + 1, DatabaseEngineImplementation.utcCalendar() ) : rs.getObject( i + 1 );
                return row;
            }
            catch ( SQLException e )
            {
                throw new DataModelException( "Could not read the query's rows: " + e.getMessage(), e );
            }
        }

        @Override
        public void close()
        {
            try
            {
                // Under JDBC, closing the statement also closes its result set.
                statement.close();
            }
            catch ( SQLException e )
            {
                throw new DataModelException( "Could not close the query: " + e.getMessage(), e );
            }
        }
    }

    /** Runs the query with the values as its parameters (dates as UTC time stamps), giving at most maxNumRows rows (all when 0 or less). */
    private IQueryResultStream queryAtMost( int maxNumRows, String sql, List<Object> values )
    {
        try
        {
            // Each call prepares its own statement, which the returned stream keeps until it is
            // closed.
            final PreparedStatement statement = connection.prepareStatement( sql );
            if ( maxNumRows > 0 )
                statement.setMaxRows( maxNumRows );
            // JDBC parameters are 1-based, hence i + 1; the values must be in the same order as
            // the ? marks in the SQL.
            for ( int i = 0; i < values.size(); i++ )
            {
                final Object value = values.get( i );
                // A Date is bound as a UTC time stamp; every other value, including the Long
                // seconds of the activity report, goes through setObject.
                if ( value instanceof Date )
                    statement.setTimestamp( i + 1, new Timestamp( ( (Date) value ).getTime() ), DatabaseEngineImplementation.utcCalendar() );
                else
                    statement.setObject( i + 1, value );
            }
            return new ResultSetStream( statement, statement.executeQuery() );
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not run the report query: " + e.getMessage(), e );
        }
    }

    /** The LIKE pattern (escape character '!') of the texts that contain the text, in lower case. */
    private static String containing( String text )
    {
        // Escaping '!' first matters: done later, it would double the '!' just put before % and _.
        // For example, "50%_a!" becomes "%50!%!_a!!%".
        return "%" + text.toLowerCase( Locale.ROOT ).replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" ) + "%";
    }

    @Override
    public IQueryResultStream querySearchReviewText( int maxNumRows, String text, Date createdAfter )
    {
        final List<Object> values = new ArrayList<Object>();
        // Only review titles are searched, and the pattern is the first parameter, so it is added
        // before period appends the creation bound.
        final StringBuilder where = new StringBuilder( " WHERE LOWER(r.review_title) LIKE ? ESCAPE '!'" );
        values.add( containing( text ) );
        // where is already non-empty, so period adds " AND"; a null createdAfter adds nothing, and
        // the range never has an end.
        period( where, values, "r.review_creationdate", createdAfter, null );
        return queryAtMost( maxNumRows, "SELECT r.review_id AS reviewid FROM review r" + where + " ORDER BY r.review_id DESC", values );
    }

    @Override
    public IQueryResultStream querySearchReviewByCommentText( int maxNumRows, String text )
    {
        final List<Object> values = new ArrayList<Object>();
        // The two type names come first in values to match the two ? of the IN list, followed by
        // the text pattern.
        values.add( CommentType.USER_COMMENT.name() );
        values.add( CommentType.FILE_ANNOTATION.name() );
        values.add( containing( text ) );
        // DISTINCT reports each review once, however many of its comments match, with the highest
        // review id first.
        return queryAtMost( maxNumRows, "SELECT DISTINCT m.comment_reviewid AS reviewid FROM comment m WHERE m.comment_type IN (?, ?) "
                                        + "AND LOWER(m.comment_text) LIKE ? ESCAPE '!' ORDER BY m.comment_reviewid DESC", values );
    }

    /**
     * The ids of the objects of the row class's table that have a value in the value table (whose
     * value column, or the one that valueExpression joins, is matched) of a field of the category
     * (and with the title, unless null) containing the text.
     */
    private IQueryResultStream searchMetaData( int maxNumRows, Class<?> targetDataClass, String valueTable, String join, String matched,
                                               String category, String fieldTitle, String text )
    {
        // The target's table comes from the engine's mapping of the class, and its id column from
        // the dialect.
        final String table = dialect.getNormalizedTableName( Engine.dataObjectTable( targetDataClass ) );
        final String id = dialect.getNormalizedFieldName( table, "id" );
        final List<Object> values = new ArrayList<Object>();
        final StringBuilder where = new StringBuilder( " WHERE d.metadatadescription_category = ?" );
        values.add( category );
        // A null title searches every field of the category.
        if ( fieldTitle != null )
        {
            where.append( " AND d.metadatadescription_title = ?" );
            values.add( fieldTitle );
        }
        where.append( " AND LOWER(" ).append( matched ).append( ") LIKE ? ESCAPE '!'" );
        values.add( containing( text ) );
        // The extra join carries no ?, so the parameters of where come in order: category, the
        // title if any, then the pattern. The inner joins drop value rows whose field description
        // or target row is missing.
        return queryAtMost( maxNumRows, "SELECT DISTINCT t." + id + " AS targetid FROM " + valueTable + " v INNER JOIN metadatadescription d ON "
                                        + "(d.metadatadescription_id = v." + valueTable + "_fieldid) INNER JOIN " + table + " t ON (t." + id + " = v."
                                        + valueTable + "_targetid)" + join + where + " ORDER BY t." + id + " DESC", values );
    }

    @Override
    public IQueryResultStream querySearchMetaDataString( int maxNumRows, Class<?> targetDataClass, String category, String fieldTitle, String text )
    {
        return searchMetaData( maxNumRows, targetDataClass, "metadatavaluestring", "", "v.metadatavaluestring_value", category, fieldTitle, text );
    }

    @Override
    public IQueryResultStream querySearchMetaDataBigString( int maxNumRows, Class<?> targetDataClass, String category, String fieldTitle, String text )
    {
        return searchMetaData( maxNumRows, targetDataClass, "metadatavaluestringbig", "", "v.metadatavaluestringbig_value", category, fieldTitle, text );
    }

    @Override
    public IQueryResultStream querySearchMetaDataSelect( int maxNumRows, Class<?> targetDataClass, String category, String fieldTitle, String text )
    {
        // Select fields store the chosen item's id as an integer value, and the join to the item
        // lets the search match the item's title instead.
        return searchMetaData( maxNumRows, targetDataClass, "metadatavalueinteger",
                               " INNER JOIN metadataselectitem i ON (i.metadataselectitem_id = v.metadatavalueinteger_value)", "i.metadataselectitem_title",
                               category, fieldTitle, text );
    }

    @Override
    public IQueryResultStream queryReportUserActivity( int userId, Date start, Date end )
    {
        final List<Object> values = new ArrayList<Object>();
        values.add( userId );
        final StringBuilder where = new StringBuilder( " WHERE a.activity_userid = ?" );
        // Activity starts are kept as whole seconds, so the Date bounds are divided down: 90,500
        // ms becomes 90. The start is inclusive and the end exclusive, unlike period, which
        // includes both bounds.
        if ( start != null )
        {
            where.append( " AND a.activity_startsecs >= ?" );
            values.add( start.getTime() / 1000 );
        }
        if ( end != null )
        {
            where.append( " AND a.activity_startsecs < ?" );
            values.add( end.getTime() / 1000 );
        }
        // Grouped per review, each row gives the latest activity end and the summed duration; rows
        // come newest first, with ties broken by review id.
        return query( "SELECT r.review_id AS reviewid, r.review_title AS reviewtitle, MAX(a.activity_lastdate) AS lastactivity, "
                      + "SUM(a.activity_durationsecs) AS durationsecs FROM activity a INNER JOIN review r ON (r.review_id = a.activity_reviewid)" + where
                      + " GROUP BY r.review_id, r.review_title ORDER BY MAX(a.activity_lastdate) DESC, r.review_id DESC", values );
    }

    @Override
    public IQueryResultStream queryReportUserFileActivity( int userId, Date start, Date end )
    {
        final List<Object> values = new ArrayList<Object>();
        values.add( userId );
        final StringBuilder where = new StringBuilder( " WHERE x.userversionaction_userid = ?" );
        // Here the bounds stay Dates, so queryAtMost binds them as UTC time stamps; the end is
        // exclusive.
        if ( start != null )
        {
            where.append( " AND x.userversionaction_actiondate >= ?" );
            values.add( start );
        }
        if ( end != null )
        {
            where.append( " AND x.userversionaction_actiondate < ?" );
            values.add( end );
        }
        // One row per recorded action, newest first; ties on date fall back to the action id.
        return query( "SELECT x.userversionaction_actiondate AS actiondate, r.review_id AS reviewid, r.review_title AS reviewtitle, "
                      + "v.version_filepath AS filepath FROM userversionaction x INNER JOIN review r ON (r.review_id = x.userversionaction_reviewid) "
                      + "INNER JOIN version v ON (v.version_id = x.userversionaction_versionid)" + where
                      + " ORDER BY x.userversionaction_actiondate DESC, x.userversionaction_id DESC", values );
    }
}
