package inform.agent.db.types;

/**
 * Data types of fields and values.
 */
public enum DataType {
    DOUBLE, STRING, DATETIME, BOOLEAN, BLOB, FILE
}
