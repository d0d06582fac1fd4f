package com.aspose.diagram.support;

/**
 * Checks and conversions on numbers and text.
 */
public final class RoundingUtil {

    private RoundingUtil() {
    }

    /**
     * The nearest int; halves go to the even neighbour.
     */
    public static int round(double value) {
        return (int) Math.rint(value);
    }

    /**
     * True for a string that is neither null nor empty.
     */
    public static boolean hasValue(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
