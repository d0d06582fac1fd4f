/*
 * Static conversion helpers. as returns null for null or a non-instance instead of throwing, while
 * cast throws ClassCastException but lets null through. toInt32 trims first, so " 42 " gives 42,
 * while "4.2" throws NumberFormatException.
 */
package com.aspose.diagram.support;

import java.util.Base64;

/**
 * Type casts and conversions in the manner of the .NET Convert class and the C# "as" operator.
 */
public final class Convert {

    private Convert() {
    }

    /**
     * The object as the type, or null when it is not one.
     */
    public static <T> T as(Object value, Class<T> type) {
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * The object as the type; a ClassCastException when it is not one.
     */
    public static <T> T cast(Object value, Class<T> type) {
        return type.cast(value);
    }

    public static int toInt32(String value) {
        return Integer.parseInt(value.trim());
    }

    public static String toString(int value) {
        return Integer.toString(value);
    }

    public static String toBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
