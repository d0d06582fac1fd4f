/*
 * Walks a byte array of tagged items with two cursors: pos marks the next item header, while
 * payloadPos and payloadEnd bound the unread payload of the current item. next() parses the
 * six-byte header and sets both; the typed getters then consume the payload from the front, and
 * moving on discards whatever was left unread. Nested streams are read by handing a copy of a
 * payload to a new reader.
 */
package inform.adt.taggedio;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the tagged stream written by {@link TaggedWriter}. {@link #next()} or {@link #getNextTag()}
 * moves to the next item and makes it the current one; the typed getters read the payload of the
 * current item. The getters that take a tag first move to the next item and require that tag.
 * An item cut short by the end of the data raises an {@link EOFException}.
 */
public class TaggedReader {
    private final byte[] data;
    private int pos;
    /**
     * Start of the current item's header, or -1 when there is none to step back to; lets tagback()
     * undo one next().
     */
    private int itemStart = -1;
    private int currentTag;
    private int payloadPos;
    private int payloadEnd;

    public TaggedReader(byte[] data) {
        this.data = data;
    }

    public TaggedReader(InputStream in) throws IOException {
        this(in.readAllBytes());
    }

    /**
     * Moves to the next item; false at the end of the data.
     */
    public boolean next() throws IOException {
        // Marks the old payload consumed, so at the end of the data the getters find nothing left
        // of the previous item.
        skip();
        if (pos >= data.length) {
            currentTag = 0;
            return false;
        }
        // Six bytes: the 16-bit tag and the 32-bit length.
        if (data.length - pos < 6) {
            throw new EOFException("Tagged item header cut short at " + pos);
        }
        ByteBuffer header = ByteBuffer.wrap(data, pos, 6).order(ByteOrder.LITTLE_ENDIAN);
        // Masked to read the tag as unsigned, so 0xFFFF written as a short comes back as 65535.
        int tag = header.getShort() & 0xFFFF;
        int length = header.getInt();
        // Checked against what remains, written as a subtraction so pos + 6 + length cannot
        // overflow; e.g. 10 bytes at pos 0 allow a length of at most 4.
        if (length < 0 || length > data.length - pos - 6) {
            throw new EOFException("Tagged item " + tag + " cut short at " + pos);
        }
        itemStart = pos;
        currentTag = tag;
        payloadPos = pos + 6;
        payloadEnd = payloadPos + length;
        pos = payloadEnd;
        return true;
    }

    /**
     * Moves to the next item and returns its tag, or 0 at the end of the data.
     */
    public int getNextTag() throws IOException {
        // 0 can stand for the end because TaggedWriter refuses tag 0.
        return next() ? currentTag : 0;
    }

    public int getCurrentTag() {
        return currentTag;
    }

    /**
     * Steps back before the current item, so that the next move reads it again.
     */
    public void tagback() {
        // Only the latest item can be restored: itemStart is cleared, so a second call does
        // nothing until next() runs again.
        if (itemStart >= 0) {
            pos = itemStart;
            itemStart = -1;
            currentTag = 0;
            payloadPos = payloadEnd = pos;
        }
    }

    /**
     * Leaves the rest of the current item's payload unread.
     */
    public void skip() {
        payloadPos = payloadEnd;
    }

    /**
     * Moves to the next item, which must carry the given tag.
     */
    public void get(int tag) throws IOException {
        if (!next()) {
            throw new EOFException("Tag " + tag + " expected at the end of the data");
        }
        if (currentTag != tag) {
            // The mismatched item is now current and fully readable, and tagback() can return it
            // to the stream.
            throw new IOException("Tag " + tag + " expected, found " + currentTag);
        }
    }

    public int getInt(int tag) throws IOException {
        get(tag);
        return getInt();
    }

    /**
     * Moves over the next item, an int.
     */
    public void skipInt() throws IOException {
        if (!next()) {
            throw new EOFException("Int expected at the end of the data");
        }
        // Reads 4 bytes without a tag check, so any item with at least 4 payload bytes passes.
        getInt();
    }

    public byte getByte() throws IOException {
        return take(1).get();
    }

    public short getShort() throws IOException {
        return take(2).getShort();
    }

    public int getInt() throws IOException {
        return take(4).getInt();
    }

    public double getDouble() throws IOException {
        return take(8).getDouble();
    }

    public double getNodeID() throws IOException {
        return getDouble();
    }

    public boolean getBoolean() throws IOException {
        return getByte() != 0;
    }

    public String getString() {
        // Each string getter takes the whole unread rest of the payload, since strings are stored
        // without terminator or length.
        return new String(getRaw(), StandardCharsets.UTF_8);
    }

    public String getAnsi() {
        return new String(getRaw(), TaggedWriter.ANSI);
    }

    public String getUnicode() {
        return new String(getRaw(), StandardCharsets.UTF_16LE);
    }

    /**
     * The unread rest of the current item's payload.
     */
    public byte[] getRaw() {
        byte[] raw = Arrays.copyOfRange(data, payloadPos, payloadEnd);
        // Consumed by this call: a second call on the same item returns an empty array.
        payloadPos = payloadEnd;
        return raw;
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(getRaw());
    }

    /**
     * A reader over the current item's payload.
     */
    public TaggedReader getStreamReader() {
        // The new reader works on its own copy, so reading it never moves this reader.
        return new TaggedReader(getRaw());
    }

    /**
     * Moves to the next item, which must carry the given tag, and returns a reader over its payload.
     */
    public TaggedReader getStreamReader(int tag) throws IOException {
        get(tag);
        return getStreamReader();
    }

    /**
     * A reader over the nested stream (tag 202) that follows the current item.
     */
    public TaggedReader getSubStreamReader() throws IOException {
        return getStreamReader(202);
    }

    public byte[] getSubStreamData() throws IOException {
        get(202);
        return getRaw();
    }

    private ByteBuffer take(int size) throws IOException {
        // A getter that asks for more than is left fails without moving payloadPos.
        if (payloadEnd - payloadPos < size) {
            throw new EOFException("Tag " + currentTag + " holds " + (payloadEnd - payloadPos)
                    + " unread bytes, " + size + " needed");
        }
        ByteBuffer b = ByteBuffer.wrap(data, payloadPos, size).order(ByteOrder.LITTLE_ENDIAN);
        payloadPos += size;
        return b;
    }
}
