/*
 * Keeps the field's value in a file resolved through Core.mountfs once, at construction: NULL
 * means the file is missing, clear deletes it, and reads and writes move the whole file.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.db.FieldDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * A field of type FILE: its value is kept in a file of the mounted file system, the row holds its
 * name.
 */
public class BlobFileField extends DatasourceField {
    private final File file;

    public BlobFileField(FieldDescriptor descriptor, String fileName) {
        super(descriptor);
        this.file = Core.mountfs.resolve(new File(fileName));
    }

    @Override
    public boolean getIsNull() {
        return !file.exists();
    }

    @Override
    public void clear() {
        file.delete();
    }

    @Override
    public BinaryObject getAsBinary() {
        try {
            return getIsNull() ? null : new BinaryObject(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // I/O failures surface as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setAsBinary(BinaryObject binary) {
        try {
            // Files.write creates the file or truncates an existing one; a null binary throws
            // before any write.
            Files.write(file.toPath(), binary.getInternalBuffer());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream openFileStream() throws IOException {
        // The caller must close the returned stream.
        return new FileInputStream(file);
    }
}
