/*
 * Holds one immutable search condition for a query builder to read back through the getters: the
 * property name, the operator, the value, and whether that value is itself a property name.
 * Operator pairs each comparison with its SQL operator text.
 */
package com.welvitro.database;

/**
 * One condition of a search for objects of the data model: a property (as the object names it,
 * e.g. "login" or "lastLogin") compared with a value, or with another property.
 */
public class CriteriaFilter
{
    public enum Operator
    {
        EQUAL( "=" ),
        NOT_EQUAL( "<>" ),
        /** The property contains the value, ignoring case. */
        LIKE( "LIKE" ),
        GREATER_THAN( ">" ),
        GREATER_EQUAL( ">=" );

        private final String sql;

        Operator( String sql )
        {
            this.sql = sql;
        }

        /**
         * The operator as written in SQL, e.g. "<>" for NOT_EQUAL and "LIKE" for LIKE.
         */
        public String getSql()
        {
            return sql;
        }
    }

    private final String field;
    private final Object value;
    private final Operator operator;
    /**
     * When true, value is read as the name of a second property of the same object, not as a
     * literal to compare with.
     */
    private final boolean valueIsField;

    /**
     * @param valueIsField true when value names another property to compare with
     */
    public CriteriaFilter( String field, Object value, Operator operator, boolean valueIsField )
    {
        this.field = field;
        this.value = value;
        this.operator = operator;
        this.valueIsField = valueIsField;
    }

    public String getField()
    {
        return field;
    }

    /** The value to compare with (a Character counts as a one-letter string). */
    public Object getValue()
    {
        // A Character such as 'a' comes back as the String "a"; any other value, null included, is
        // returned as stored.
        return value instanceof Character ? value.toString() : value;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public boolean isValueField()
    {
        return valueIsField;
    }
}
