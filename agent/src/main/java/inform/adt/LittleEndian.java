/*
 * Static helpers that read and write ints and doubles directly in a caller's byte array, each call
 * wrapping the array anew in a little-endian ByteBuffer.
 */
package inform.adt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes numbers in a byte array at a given offset, least significant byte first.
 */
public class LittleEndian {

    public static int getInt(byte[] data, int offset) {
        return wrap(data).getInt(offset);
    }

    public static double getDouble(byte[] data, int offset) {
        return wrap(data).getDouble(offset);
    }

    public static void setInteger(int value, byte[] data, int offset) {
        wrap(data).putInt(offset, value);
    }

    public static void setDouble(double value, byte[] data, int offset) {
        wrap(data).putDouble(offset, value);
    }

    private static ByteBuffer wrap(byte[] data) {
        // The buffer shares the array, so puts change it in place; an offset whose value runs past
        // the end throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
