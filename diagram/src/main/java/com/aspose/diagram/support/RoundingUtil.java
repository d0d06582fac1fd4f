/*
 * Static helpers for numbers and text that the rest of the code calls. tryParse is the one number
 * reader; parseDouble and isNumeric only turn its answer into an exception or a flag.
 */
package com.aspose.diagram.support;

import java.util.regex.Pattern;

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
        // Math.rint rounds 2.5 to 2 and 3.5 to 4. The cast then turns NaN into 0 and clamps values
        // outside the int range to Integer.MIN_VALUE or Integer.MAX_VALUE.
        return (int) Math.rint(value);
    }

    /**
     * True for a string that is neither null nor empty.
     */
    public static boolean hasValue(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * Accepts forms such as "1", "1.", ".5" and "-2e3". It rejects "1,5", and also "NaN",
     * "Infinity" and hexadecimal forms that Double.parseDouble alone would take.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Reads a decimal number (dot for decimals, optional exponent, blanks around allowed) into
     * result[0]; false, and result[0] = 0, when the text is no such number.
     */
    public static boolean tryParse(String text, double[] result) {
        if (text == null || !NUMBER.matcher(text.trim()).matches()) {
            result[0] = 0;
            return false;
        }
        result[0] = Double.parseDouble(text.trim());
        return true;
    }

    public static double parseDouble(String text) {
        double[] result = {0};
        if (!tryParse(text, result)) {
            throw new NumberFormatException("Input string was not in a correct format: " + text);
        }
        return result[0];
    }

    public static boolean isNumeric(String text) {
        return tryParse(text, new double[1]);
    }

    public static String toText(double value) {
        return StringHelper.toText(value);
    }

    public static boolean isOdd(long value) {
        // Two's complement keeps the lowest bit meaningful for negatives: -3 & 1 is 1, so -3
        // counts as odd.
        return (value & 1) != 0;
    }

    public static boolean isFiniteValue(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean containsText(String text, String part, boolean ignoreCase) {
        return ignoreCase ? text.toUpperCase().contains(part.toUpperCase()) : text.contains(part);
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
