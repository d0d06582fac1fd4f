/*
 * Turns a data-model entity into the table and column names a dialect uses, optionally qualified
 * by an alias. It asks the dialect on every call rather than caching names. The getters build SQL
 * fragments for FROM clauses and column references. The alias is the only mutable state, and null
 * means there is none.
 */
package com.welvitro.database;

/**
 * A table of the data model as a dialect names it and its columns, optionally under an alias,
 * for building SQL.
 */
public class DialectTable
{
    private final IDatabaseDialect dialect;
    private final String entity;
    /**
     * Null until setAlias is called; setting it changes every later result of the WithAlias
     * methods and of toString.
     */
    private String alias;

    /** The table of the data model class (e.g. User: table user). */
    public DialectTable( IDatabaseDialect dialect, Class<?> dataClass )
    {
        // Passes the fully qualified class name, which the dialect's table naming accepts
        // alongside a plain entity name.
        this( dialect, dataClass.getName() );
    }

    /** The table or view of the name. */
    public DialectTable( IDatabaseDialect dialect, String entity )
    {
        this.dialect = dialect;
        this.entity = entity;
    }

    public void setAlias( String alias )
    {
        this.alias = alias;
    }

    public String getName()
    {
        return dialect.getNormalizedTableName( entity );
    }

    /** The name followed by the alias, as a FROM clause takes it. */
    public String getNameWithAlias()
    {
        return alias == null ? getName() : getName() + " " + alias;
    }

    /** The column of the field (e.g. "id": user_id). */
    public String getField( String field )
    {
        // The prefix comes from getNormalizedTableNameForFields, not from getName, so the column
        // is built from the entity's field prefix: prefix "user" and field "id" give "user_id".
        return dialect.getNormalizedFieldName( dialect.getNormalizedTableNameForFields( entity ), field );
    }

    /** The column qualified by the alias (or by the table when there is none). */
    public String getFieldWithAlias( String field )
    {
        // With alias "u" and field "id" this gives "u.user_id"; without an alias, the table name
        // from getName qualifies the column.
        return ( alias == null ? getName() : alias ) + "." + getField( field );
    }

    @Override
    public String toString()
    {
        return getNameWithAlias();
    }
}
