/*
 * Wraps a byte array for scripts, exposing its size as a property and clear as a function.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Bytes that a script holds: a file's content, a BLOB field's value, a document made in memory.
 */
public class BinaryObject extends SmartScriptableObject {
    private byte[] buffer;

    public BinaryObject() {
        this(new byte[0]);
    }

    public BinaryObject(byte[] data) {
        this.buffer = data;
    }

    @Override
    public String getClassName() {
        return "BinaryObject";
    }

    @PropertyTag
    public int getSize() {
        return buffer.length;
    }

    /** The bytes themselves, not a copy. */
    public byte[] getInternalBuffer() {
        return buffer;
    }

    @FunctionTag
    public void clear() {
        // A new empty array replaces the old one, so an array handed out earlier keeps its bytes.
        buffer = new byte[0];
    }

    /** Appends the stream's bytes. */
    public void loadFromStream(InputStream in) throws IOException {
        byte[] more = in.readAllBytes();
        // E.g. 3 held bytes plus 2 read: copyOf makes 5 and the new bytes land at index 3; the
        // stream is read to its end but not closed.
        byte[] joined = Arrays.copyOf(buffer, buffer.length + more.length);
        System.arraycopy(more, 0, joined, buffer.length, more.length);
        buffer = joined;
    }
}
