/*
 * Byte swaps limited to unsigned ranges: reverseUShort(0x1234) gives 0x3412,
 * reverseUInt(0x12345678L) gives 0x78563412L. Only the low 16 or 32 bits are used.
 */
package com.aspose.diagram.support;

/**
 * Swaps the byte order of unsigned values.
 */
public final class ByteOrderUtils {

    private ByteOrderUtils() {
    }

    public static int reverseUShort(int value) {
        return (value & 0xFF) << 8 | (value >> 8) & 0xFF;
    }

    public static long reverseUInt(long value) {
        return Integer.reverseBytes((int) value) & 0xFFFFFFFFL;
    }
}
