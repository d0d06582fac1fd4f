/*
 * Encodes values as tagged items in an internal buffer and copies the buffer to the target stream
 * on flush; reset switches targets and drops what was not flushed.
 */
package inform.adt.taggedio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes a tagged stream: a sequence of items, each an unsigned 16-bit little-endian tag, a
 * 32-bit little-endian payload length and the payload. Integers and doubles are little-endian,
 * a boolean is one byte (0 or 1), strings are UTF-8, ANSI strings windows-1251 and Unicode strings
 * UTF-16LE, without terminator. An empty item (length 0) is a marker. A nested stream is an item
 * whose payload is itself a tagged stream; by convention it is tag 202 and follows a marker item.
 * Items are collected here and reach the target stream on {@link #flush()}.
 */
public class TaggedWriter {
    /**
     * Package-private so TaggedReader.getAnsi decodes with the same charset.
     */
    static final Charset ANSI = Charset.forName("windows-1251");

    private ByteArrayOutputStream out;
    /**
     * Holds items between flushes; a plain java.io buffer, so its writes never throw.
     */
    private final java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();

    public TaggedWriter(ByteArrayOutputStream out) {
        this.out = out;
    }

    /**
     * Drops what was not flushed yet and writes into another stream from now on.
     */
    public void reset(ByteArrayOutputStream out) {
        buffer.reset();
        this.out = out;
    }

    /**
     * Moves the items written so far into the target stream.
     */
    public void flush() throws IOException {
        // The target is written first and the buffer cleared after, so a failed writeTo leaves the
        // items in place for another flush.
        buffer.writeTo(out);
        buffer.reset();
    }

    public void putEmpty(int tag) {
        put(tag, new byte[0]);
    }

    public void putInt08(int tag, byte value) {
        put(tag, new byte[] {value});
    }

    public void putInt16(int tag, short value) {
        put(tag, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array());
    }

    public void putInt32(int tag, int value) {
        put(tag, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    public void putDouble(int tag, double value) {
        put(tag, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array());
    }

    public void putBool(int tag, boolean value) {
        put(tag, new byte[] {(byte) (value ? 1 : 0)});
    }

    public void putString(int tag, String value) {
        // Strings go in without length or terminator; the item length bounds them. A null value
        // throws NullPointerException.
        put(tag, value.getBytes(StandardCharsets.UTF_8));
    }

    public void putAnsi(int tag, String value) {
        put(tag, value.getBytes(ANSI));
    }

    public void putUnicode(int tag, String value) {
        put(tag, value.getBytes(StandardCharsets.UTF_16LE));
    }

    public void putRaw(int tag, byte[] data) {
        put(tag, data);
    }

    public void putRaw(int tag, ByteArrayOutputStream data) {
        // Copies the stream's current contents, so later writes to it do not reach this item.
        put(tag, data.toByteArray());
    }

    private void put(int tag, byte[] payload) {
        // Tag 0 is refused because the reader returns 0 for the end of the data; the upper bound
        // fits the unsigned 16-bit field.
        if (tag <= 0 || tag > 0xFFFF) {
            throw new IllegalArgumentException("Tag out of range: " + tag);
        }
        ByteBuffer header = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        // The cast keeps the low 16 bits: 65535 is written as 0xFFFF, which the reader reads back
        // as unsigned.
        header.putShort((short) tag).putInt(payload.length);
        buffer.write(header.array(), 0, 6);
        buffer.write(payload, 0, payload.length);
    }
}
