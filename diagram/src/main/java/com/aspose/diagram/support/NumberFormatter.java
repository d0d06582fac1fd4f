/*
 * Static number-to-text helpers that default to the invariant culture. Culture-specific output
 * comes either from DecimalFormat with that culture's symbols, or from swapping the dot in the
 * invariant text.
 */
package com.aspose.diagram.support;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Numbers to text and back, culture invariant (a dot for decimals).
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    public static String format(int value) {
        return Integer.toString(value);
    }

    /**
     * The shortest text of the value; whole numbers have no decimals.
     */
    public static String format(double value) {
        return StringHelper.toText(value);
    }

    /**
     * Formats with a custom pattern such as "###0.0000"; text after the digits is kept as it
     * stands, and halves round away from zero.
     */
    public static String format(double value, String pattern) {
        return format(value, pattern, CultureInfo.getInvariantCulture());
    }

    public static String format(double value, String pattern, CultureInfo culture) {
        // A fresh DecimalFormat per call means no formatter object is shared between threads.
        DecimalFormat format = new DecimalFormat(pattern, culture.getSymbols());
        // This overrides DecimalFormat's HALF_EVEN default: format(2.5, "0") gives "3" and
        // format(0.125, "0.00") gives "0.13".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * The shortest text of the value with the culture's decimal separator.
     */
    public static String format(double value, CultureInfo culture) {
        // Only the decimal dot is replaced and no grouping is added: with a comma-decimal culture
        // 1.5 gives "1,5".
        return format(value).replace('.', culture.getSymbols().getDecimalSeparator());
    }

    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }

    public static double parseDouble(String text) {
        return Double.parseDouble(text);
    }
}
