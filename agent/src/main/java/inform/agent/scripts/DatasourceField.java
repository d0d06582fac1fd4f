/*
 * Holds a field's descriptor and its value as bytes, where null means NULL; subclasses such as
 * BlobFileField override the value methods.
 */
package inform.agent.scripts;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;

/**
 * A field of the current row of a script's data source: its descriptor and its value.
 */
public class DatasourceField {
    private final FieldDescriptor descriptor;
    private byte[] value;

    public DatasourceField(FieldDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public FieldDescriptor getDescriptor() {
        return descriptor;
    }

    public DataType getDataType() {
        return descriptor.getDataType();
    }

    public boolean getIsNull() {
        return value == null;
    }

    public void clear() {
        value = null;
    }

    /** The value's bytes, or null for a NULL field. */
    public BinaryObject getAsBinary() {
        // The returned object wraps this field's own array, not a copy.
        return value == null ? null : new BinaryObject(value);
    }

    public void setAsBinary(BinaryObject binary) {
        // Cloned so later changes to the BinaryObject do not alter the field; binary must not be
        // null, and clear sets NULL.
        value = binary.getInternalBuffer().clone();
    }
}
