package inform.agent.db;

import inform.agent.db.types.DataType;

/**
 * A field of a table: its id, its identifier (the column), its type and, for a BLOB, what its
 * bytes hold.
 */
public class FieldDescriptor {
    /** What the bytes of a BLOB field hold. */
    public enum BlobRawType {
        BINARY, TEXT
    }

    private final int id;
    private final String ident;
    private final DataType dataType;
    private final BlobRawType blobRawType;

    public FieldDescriptor(int id, String ident, DataType dataType, BlobRawType blobRawType) {
        this.id = id;
        this.ident = ident;
        this.dataType = dataType;
        this.blobRawType = blobRawType;
    }

    public int getId() {
        return id;
    }

    public String getIdent() {
        return ident;
    }

    public DataType getDataType() {
        return dataType;
    }

    public BlobRawType getBlobRawType() {
        return blobRawType;
    }
}
