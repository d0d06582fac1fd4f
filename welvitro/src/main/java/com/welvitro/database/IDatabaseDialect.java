/*
 * Declares what the rest of the code asks of one kind of database: entity-to-table and column
 * naming, literals and SQL fragments as text, conversion of values read from result sets, and a
 * few operations on the database itself. DatabaseConnection picks the implementation from the
 * database type; the HSQLDB and MySQL dialects both extend AbstractDatabaseDialect. Every method
 * returning String returns SQL text that is pasted into a statement, so each implementation must
 * produce valid syntax for its own database.
 */
package com.welvitro.database;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.collections.Pair;
import com.welvitro.database.dataimport.IDataImportHelper;

/**
 * The SQL of one kind of database: names of tables and columns, literals, functions and the
 * database's own operations. Table and column names follow one convention: a table is named
 * after its entity ("review"), and its columns carry the table name as prefix ("review_id").
 */
public interface IDatabaseDialect
{
    /**
     * The type DatabaseConnection chose this dialect for: HYPERSONIC for HsqldbDialect, MYSQL for
     * MySqlDialect.
     */
    DatabaseDialectType getType();

    /** The table of an entity, given by name ("review") or by class name (".../Review"). */
    String getNormalizedTableName( String entity );

    /** The prefix of the columns of an entity's table ("review" for "review_id"). */
    String getNormalizedTableNameForFields( String entity );

    /** The column of a table: prefix "review", field "lastPhaseChangeDateInSecs" gives "review_lastphasechangedateinsecs". */
    String getNormalizedFieldName( String tablePrefix, String field );

    /** The name quoted so that the database takes it as written (for aliases and reserved words). */
    String getEscapedDatabaseObjectName( String name );

    /**
     * The SQL literal for the number.
     */
    String getIntegerConstant( long value );

    /** A string literal; null gives NULL. */
    String getStringConstant( String value );

    /**
     * The literal for a single character.
     */
    String getStringConstant( char value );

    /** A date literal (the day of the date in UTC). */
    String getDateConstant( Date date );

    /** A timestamp literal (in UTC, to the second). */
    String getDatetimeConstant( Date date );

    /** The seconds from the timestamp expression until now. */
    String getDateAgeInSecondsExpression( String timestampSql );

    /**
     * Both arguments are SQL expressions, not values, so the remainder is computed by the
     * database.
     */
    String getModuloFunction( String dividendSql, String divisorSql );

    /** CASE expression WHEN if THEN then ... ELSE else END. */
    String getSqlCaseFunction( String expressionSql, List<Pair<String, String>> ifThen, String elseSql );

    /** CASE WHEN condition THEN then ELSE else END. */
    String getSqlConditionalFunction( String conditionSql, String thenSql, String elseSql );

    /** CASE WHEN expression = value THEN then ELSE else END. */
    String getSqlConditionalFunction( String expressionSql, String valueSql, String thenSql, String elseSql );

    /**
     * These four wrap the SQL expression in the matching aggregate function.
     */
    String getSqlCountFunction( String sql );

    String getSqlMaxFunction( String sql );

    String getSqlMinFunction( String sql );

    String getSqlSumFunction( String sql );

    /** expression IN (v1, v2...); an empty collection gives a condition that is never true. */
    String getSqlInIntegers( String expressionSql, Collection<Integer> values );

    /** The field contains the text (LIKE with the text's wildcards escaped). */
    String getSqlLike( String fieldSql, String text );

    /** The expression, or the default where it is NULL. */
    String getSqlNullValueFunction( String sql, String defaultSql );

    /**
     * The operator is SQL text, such as ">=", placed between the two string expressions; the
     * dialect decides how the text is compared.
     */
    String getStringComparisonExpression( String leftSql, String operator, String rightSql );

    /** A value read from a result set as an Integer (numbers of any type; null stays null). */
    Integer convertSqlToInteger( Object value );

    /** A value read from a result set as a String (character large objects included). */
    String convertSqlToString( Object value );

    /** Whether large text columns are CLOBs that need converting before comparison. */
    boolean isClobSupported();

    /** The names of the tables in the connection's schema, in lower case. */
    Set<String> getTables( DatabaseConnection connection ) throws SQLException;

    /** The helper for loading a data dump on this dialect's connection. */
    IDataImportHelper getDataImportHelper();

    /** Closes the database down where the server runs it itself (the embedded database). */
    void shutdown( DatabaseConnection connection ) throws SQLException;
}
