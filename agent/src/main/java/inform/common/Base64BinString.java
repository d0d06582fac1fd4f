/*
 * Wraps Java's standard Base64 encoder and decoder.
 */
package inform.common;

import java.util.Base64;

/**
 * Binary data kept as Base64 text (standard alphabet, padded).
 */
public class Base64BinString {
    public static String Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Text that is not valid Base64 raises IllegalArgumentException.
     */
    public static byte[] Decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
