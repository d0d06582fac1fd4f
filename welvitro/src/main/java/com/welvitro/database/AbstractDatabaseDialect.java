/*
 * Generates the shared SQL as plain strings. Constants are quoted or formatted here, while the
 * function helpers wrap the SQL fragments passed in without changing them, so callers must supply
 * valid SQL pieces. Subclasses supply the rest of IDatabaseDialect and can override any of these
 * defaults. Values read back are converted by convertSqlToInteger, which goes through
 * convertSqlToString.
 */
package com.welvitro.database;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

import com.welvitro.collections.Pair;
import com.welvitro.util.UtcDateUtils;

/**
 * The SQL that the supported databases share (SQL:2003 CASE, COALESCE, MOD, aggregate
 * functions, LIKE with ESCAPE).
 */
abstract class AbstractDatabaseDialect implements IDatabaseDialect
{
    /** The escape character of getSqlLike. */
    private static final char LIKE_ESCAPE = '!';

    protected final DatabaseConnection connection;

    AbstractDatabaseDialect( DatabaseConnection connection )
    {
        this.connection = connection;
    }

    @Override
    public String getNormalizedTableName( String entity )
    {
        // Delegates, so table names and field prefixes agree unless a subclass overrides one of
        // them.
        return getNormalizedTableNameForFields( entity );
    }

    @Override
    public String getNormalizedTableNameForFields( String entity )
    {
        // Keeps the text after the last dot or dollar sign, so a.b.Review gives review and
        // a.b.Outer$Inner gives inner; with neither present, dot is -1 and the whole name is
        // lowercased.
        final int dot = Math.max( entity.lastIndexOf( '.' ), entity.lastIndexOf( '$' ) );
        return entity.substring( dot + 1 ).toLowerCase( Locale.ROOT );
    }

    @Override
    public String getNormalizedFieldName( String tablePrefix, String field )
    {
        // Only the field is lowercased: prefix rev and field Title give rev_title.
        return tablePrefix + "_" + field.toLowerCase( Locale.ROOT );
    }

    @Override
    public String getIntegerConstant( long value )
    {
        return Long.toString( value );
    }

    @Override
    public String getStringConstant( String value )
    {
        if ( value == null )
            return "NULL";
        // Doubling each quote keeps the value one literal, so it's becomes 'it''s'; null becomes
        // the unquoted NULL keyword.
        return "'" + value.replace( "'", "''" ) + "'";
    }

    @Override
    public String getStringConstant( char value )
    {
        return getStringConstant( String.valueOf( value ) );
    }

    private static String formatUtc( String pattern, Date date )
    {
        // A new format is made per call because SimpleDateFormat keeps state between calls, and
        // formatting in UTC makes the constant independent of the server's time zone.
        final SimpleDateFormat format = new SimpleDateFormat( pattern, Locale.ROOT );
        format.setTimeZone( UtcDateUtils.UTC_TIMEZONE );
        return format.format( date );
    }

    @Override
    public String getDateConstant( Date date )
    {
        // The day is taken in UTC, so the instant 2014-12-01T20:00-06:00 gives DATE '2014-12-02'.
        return "DATE '" + formatUtc( "yyyy-MM-dd", date ) + "'";
    }

    @Override
    public String getDatetimeConstant( Date date )
    {
        return "TIMESTAMP '" + formatUtc( "yyyy-MM-dd HH:mm:ss", date ) + "'";
    }

    @Override
    public String getModuloFunction( String dividendSql, String divisorSql )
    {
        return "MOD(" + dividendSql + ", " + divisorSql + ")";
    }

    @Override
    public String getSqlCaseFunction( String expressionSql, List<Pair<String, String>> ifThen, String elseSql )
    {
        // CASE needs at least one WHEN, so with no pairs the else value is returned alone.
        // Expression x with pairs (1, 'a') and (2, 'b') and else 'c' gives CASE x WHEN 1 THEN 'a'
        // WHEN 2 THEN 'b' ELSE 'c' END.
        if ( ifThen.isEmpty() )
            return elseSql;
        final StringBuilder sb = new StringBuilder( "CASE " ).append( expressionSql );
        for ( Pair<String, String> whenThen : ifThen )
            sb.append( " WHEN " ).append( whenThen.getA() ).append( " THEN " ).append( whenThen.getB() );
        return sb.append( " ELSE " ).append( elseSql ).append( " END" ).toString();
    }

    @Override
    public String getSqlConditionalFunction( String conditionSql, String thenSql, String elseSql )
    {
        return "CASE WHEN " + conditionSql + " THEN " + thenSql + " ELSE " + elseSql + " END";
    }

    @Override
    public String getSqlConditionalFunction( String expressionSql, String valueSql, String thenSql, String elseSql )
    {
        // Builds expression = value. With a value of NULL the comparison is never true in SQL, so
        // the else branch is taken.
        return getSqlConditionalFunction( expressionSql + " = " + valueSql, thenSql, elseSql );
    }

    @Override
    public String getSqlCountFunction( String sql )
    {
        return "COUNT(" + sql + ")";
    }

    @Override
    public String getSqlMaxFunction( String sql )
    {
        return "MAX(" + sql + ")";
    }

    @Override
    public String getSqlMinFunction( String sql )
    {
        return "MIN(" + sql + ")";
    }

    @Override
    public String getSqlSumFunction( String sql )
    {
        return "SUM(" + sql + ")";
    }

    @Override
    public String getSqlInIntegers( String expressionSql, Collection<Integer> values )
    {
        // SQL rejects an empty IN list, so an empty collection yields the always-false 1 = 0,
        // while values 3 and 5 give id IN (3, 5). A null element fails when unboxed for
        // getIntegerConstant.
        if ( values.isEmpty() )
            return "1 = 0";
        final StringBuilder sb = new StringBuilder( expressionSql ).append( " IN (" );
        String separator = "";
        for ( Integer value : values )
        {
            sb.append( separator ).append( getIntegerConstant( value ) );
            separator = ", ";
        }
        return sb.append( ')' ).toString();
    }

    @Override
    public String getSqlLike( String fieldSql, String text )
    {
        // Escapes both wildcards and the escape character itself, then wraps the text in % for a
        // contains match: 50%_a! becomes %50!%!_a!!%, and getStringConstant then doubles any
        // quotes.
        final StringBuilder pattern = new StringBuilder( "%" );
        for ( char c : text.toCharArray() )
        {
            if ( c == '%' || c == '_' || c == LIKE_ESCAPE )
                pattern.append( LIKE_ESCAPE );
            pattern.append( c );
        }
        pattern.append( '%' );
        return fieldSql + " LIKE " + getStringConstant( pattern.toString() ) + " ESCAPE " + getStringConstant( LIKE_ESCAPE );
    }

    @Override
    public String getSqlNullValueFunction( String sql, String defaultSql )
    {
        return "COALESCE(" + sql + ", " + defaultSql + ")";
    }

    @Override
    public String getStringComparisonExpression( String leftSql, String operator, String rightSql )
    {
        // Joins the three parts with single spaces, inserting the operator as given.
        return leftSql + " " + operator + " " + rightSql;
    }

    @Override
    public Integer convertSqlToInteger( Object value )
    {
        if ( value == null )
            return null;
        // Numbers are converted with intValue, so 3.9 becomes 3. Anything else is read as text, so
        // " 42 " parses to 42, and non-numeric text throws NumberFormatException.
        if ( value instanceof Number )
            return ( (Number) value ).intValue();
        return Integer.valueOf( convertSqlToString( value ).trim() );
    }

    @Override
    public String convertSqlToString( Object value )
    {
        if ( value == null )
            return null;
        if ( value instanceof Clob )
        {
            // The whole character stream is read into one string and the try closes the reader;
            // read errors come back unchecked.
            try ( Reader reader = ( (Clob) value ).getCharacterStream() )
            {
                return IOUtils.toString( reader );
            }
            catch ( SQLException | IOException e )
            {
                throw new IllegalStateException( "can't read a text column", e );
            }
        }
        return value.toString();
    }

    @Override
    public boolean isClobSupported()
    {
        return false;
    }

    /** The tables of the schema that metadata reads with the catalog and schema given. */
    protected Set<String> getTables( DatabaseConnection connection, String catalog, String schema ) throws SQLException
    {
        // Names are lowercased into a sorted set, so names differing only in case merge and
        // lookups must use lowercase. The % pattern with the TABLE type takes every table but no
        // views.
        final Set<String> tables = new TreeSet<String>();
        final DatabaseMetaData metaData = connection.getConnection().getMetaData();
        try ( ResultSet rs = metaData.getTables( catalog, schema, "%", new String[] { "TABLE" } ) )
        {
            while ( rs.next() )
                tables.add( rs.getString( "TABLE_NAME" ).toLowerCase( Locale.ROOT ) );
        }
        return tables;
    }
}
