/*
 * Maps the numeric type ids of metadata to enum constants and back.
 */
package inform.agent.db.types;

/**
 * Data types of fields and values, by the ids that metadata stores. DPropertyValues tells the kind
 * of each id (1, 2, 5, 6, 10 numbers, 3, 12, 13 texts, 4 a date, 7 a boolean, 8 binary data); the
 * names of the ids it tells only the kind of, and FILE's id, are plain ones.
 */
public enum DataType {
    INTEGER(1), DOUBLE(2), STRING(3), DATETIME(4), MONEY(5), NUMERIC(6), BOOLEAN(7), BLOB(8), FILE(9),
    ID(10), TEXT(12), GUID(13);

    private final int id;

    DataType(int id) {
        this.id = id;
    }

    /**
     * The type with the id, or null for an id that names none (-1 is "any type").
     */
    public static DataType getDataTypeById(int id) {
        // A linear scan over all constants; -1 and 11 match none and give null, as does any id
        // outside the list.
        for (DataType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
