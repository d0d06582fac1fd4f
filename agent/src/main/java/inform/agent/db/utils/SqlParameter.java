/*
 * Pairs a field descriptor with a mutable value; the setters overwrite the value, and setDateTime
 * stores the day-count double as it is.
 */
package inform.agent.db.utils;

import inform.agent.db.FieldDescriptor;

/**
 * The value of one field of a record, to be read from or written to the database.
 */
public class SqlParameter {
    private final FieldDescriptor field;
    private Object value;

    public SqlParameter(FieldDescriptor field, Object value) {
        this.field = field;
        this.value = value;
    }

    public FieldDescriptor getField() {
        return field;
    }

    public int getId() {
        return field.getId();
    }

    /** The value as the JDBC driver takes it (null for SQL NULL). */
    public Object getValue() {
        return value;
    }

    public double getDouble() {
        // null reads as 0; any value that is not a Number, such as a Boolean from setBoolean,
        // throws ClassCastException.
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    public void setBoolean(boolean value) {
        this.value = value;
    }

    /** A date-time in the agent's double form (days since 1899-12-30). */
    public void setDateTime(double value) {
        this.value = value;
    }

    public void setNull() {
        this.value = null;
    }
}
