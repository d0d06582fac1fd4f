/*
 * Static string functions. format turns each argument into text through toText. trim, trimStart,
 * trimEnd and split all ask isTrimmed whether a character matches, so an empty character set means
 * white space for all of them except split, which guards against that.
 */
package com.aspose.diagram.support;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * String helpers in the manner of the .NET string API: composite formatting with "{0}" place
 * holders, trimming of given characters, splitting and removing.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * Replaces each place holder "{n}" in the pattern by the text of the n-th argument.
     */
    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '{') {
                // The place holder ends at the first '}' after the '{'. There is no "{{" escape,
                // so a literal '{' cannot be written, while a lone '}' is copied as it is.
                int close = pattern.indexOf('}', i);
                if (close < 0) {
                    throw new IllegalArgumentException("Input string was not in a correct format: " + pattern);
                }
                // Blanks inside the braces are allowed, and a non-number such as "{a}" throws
                // NumberFormatException. Example: format("{0}+{1}", 1, 2.50) gives "1+2.5".
                int index = Integer.parseInt(pattern.substring(i + 1, close).trim());
                if (args == null || index >= args.length) {
                    throw new IllegalArgumentException("Index (zero based) must be less than the size of the argument list: " + pattern);
                }
                sb.append(toText(args[index]));
                i = close + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * The text of a value; null gives "", whole floating point numbers have no ".0".
     */
    public static String toText(Object value) {
        if (value == null) {
            return "";
        }
        // NaN and infinities are left to toString because BigDecimal cannot read them.
        if ((value instanceof Double || value instanceof Float)
                && !Double.isNaN(((Number) value).doubleValue()) && !Double.isInfinite(((Number) value).doubleValue())) {
            // Going through the value's own text keeps its short form: 3.0 becomes "3", 0.1f stays
            // "0.1", and 1.0E20 becomes "100000000000000000000" with no exponent.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /**
     * The text of a string builder.
     */
    public static String asString(Object builder) {
        return builder == null ? null : builder.toString();
    }

    public static String replace(String s, String oldValue, String newValue) {
        // A null replacement removes every occurrence of oldValue.
        return s.replace(oldValue, newValue == null ? "" : newValue);
    }

    /**
     * Removes count characters from startIndex on.
     */
    public static String remove(String s, int startIndex, int count) {
        // Example: remove("abcdef", 1, 2) gives "a" + "def" = "adef".
        return s.substring(0, startIndex) + s.substring(startIndex + count);
    }

    /**
     * Splits at each of the separators; empty parts are kept (unlike String.split).
     */
    public static String[] split(String s, char... separators) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            // The length check stops isTrimmed's white-space fallback, so with no separators the
            // whole string is one part. Example: split("a,,b,", ',') gives "a", "", "b" and "".
            if (isTrimmed(s.charAt(i), separators) && separators.length > 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Removes the given characters from both ends; an empty set removes white space.
     */
    public static String trim(String s, char[] chars) {
        // Example: trim("xxabxx", new char[] {'x'}) gives "ab". A null set acts like an empty one.
        return trimEnd(trimStart(s, chars), chars);
    }

    public static String trimStart(String s, char[] chars) {
        int i = 0;
        while (i < s.length() && isTrimmed(s.charAt(i), chars)) {
            i++;
        }
        return s.substring(i);
    }

    public static String trimEnd(String s, char[] chars) {
        int i = s.length();
        while (i > 0 && isTrimmed(s.charAt(i - 1), chars)) {
            i--;
        }
        return s.substring(0, i);
    }

    private static boolean isTrimmed(char c, char[] chars) {
        if (chars == null || chars.length == 0) {
            return Character.isWhitespace(c);
        }
        for (char t : chars) {
            if (t == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first index of any of the characters, or -1.
     */
    public static int indexOfAny(String s, char[] chars) {
        // The string's position decides, not the order of the characters: indexOfAny("a=b;c",
        // {';', '='}) gives 1.
        for (int i = 0; i < s.length(); i++) {
            for (char c : chars) {
                if (s.charAt(i) == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static String repeat(char c, int count) {
        // A negative count throws NegativeArraySizeException.
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean referenceEquals(Object a, Object b) {
        // Compares identity only, so two equal strings built separately give false.
        return a == b;
    }
}
