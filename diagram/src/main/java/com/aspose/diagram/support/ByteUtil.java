/*
 * Static little-endian decoders: the byte at the offset is the lowest. Each byte is masked with
 * 0xFF so its sign bit does not spread, so bytes 0x01 0x02 give 0x0201, which is 513. Offsets too
 * near the end throw ArrayIndexOutOfBoundsException.
 */
package com.aspose.diagram.support;

/**
 * Reads little-endian numbers out of record bytes.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * The 32-bit little-endian integer at the offset.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    public static int toInt32(byte[] data, int offset) {
        return readInt(data, offset);
    }

    /**
     * The 16-bit little-endian integer at the offset.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }
}
