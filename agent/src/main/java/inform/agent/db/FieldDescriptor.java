/*
 * An immutable description of one table field, set once in the constructor and read through
 * getters; TableDescriptor keys its fields by getId.
 */
package inform.agent.db;

import inform.agent.db.types.DataType;

/**
 * A field of a table: its id, its identifier (the column) in scripts, its caption, its type and,
 * for a BLOB, what its bytes hold.
 */
public class FieldDescriptor {
    /** What the bytes of a BLOB field hold. */
    public enum BlobRawType {
        BINARY, TEXT
    }

    /**
     * The key under which TableDescriptor stores and looks up this field.
     */
    private final int id;
    private final String ident;
    private final String caption;
    private final DataType dataType;
    private final BlobRawType blobRawType;

    public FieldDescriptor(int id, String ident, String caption, DataType dataType, BlobRawType blobRawType) {
        this.id = id;
        this.ident = ident;
        this.caption = caption;
        this.dataType = dataType;
        this.blobRawType = blobRawType;
    }

    public int getId() {
        return id;
    }

    public String getIdent() {
        return ident;
    }

    public String getCaption() {
        return caption;
    }

    public DataType getDataType() {
        return dataType;
    }

    public BlobRawType getBlobRawType() {
        return blobRawType;
    }
}
