/*
 * Classifies and joins path strings and percent-encodes characters that may not appear raw in a
 * URI. escapeUri first asks needsEscaping whether to encode at all, then encodeUri encodes every
 * reserved character, '%' included.
 */
package com.aspose.diagram.support;


/**
 * Helper methods for working with path strings.
 */
public class PathUtil {

    private static char[] HEX_DIGITS = new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    private static char[] INVALID_URI_CHARS = new char[] { ' ', '<', '>', '{', '}', '|', '^', '[', ']', '`', '"' };

    private static char[] PATH_SEPARATORS = new char[] { '/', '\\' };

    /**
     * Checks whether the given path is root-relative.
     */
    public static boolean isRooted(String path) {
        return isDrivePath(path) || isUncPath(path);
    }

    /**
     * Checks whether the given path is drive path (e.g. C:\test).
     */
    public static boolean isDrivePath(String path) {
        // Needs at least three characters, so "C:" alone is not a drive path while "C:/x" is.
        return path.length() > 2 && isAsciiLetter(path.charAt(0)) && path.charAt(1) == ':'
                && (path.charAt(2) == '\\' || path.charAt(2) == '/');
    }

    /**
     * Checks whether the given path is UNC path.
     */
    public static boolean isUncPath(String path) {
        return path.startsWith("\\\\");
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Combines two paths together into a single path.
     */
    public static String combinePath(String basePath, String fileName) {
        if (!RoundingUtil.hasValue(basePath)) {
            return fileName;
        } else {
            // The separator follows the base: any backslash picks a backslash, otherwise '/';
            // C:\out plus a.png gives C:\out\a.png, and res/ plus a.png gives res/a.png with no
            // doubled slash.
            String separator = basePath.indexOf("\\") != -1 ? "\\" : "/";
            if (basePath.endsWith(separator)) {
                return basePath + fileName;
            } else {
                return basePath + separator + fileName;
            }
        }
    }

    public static boolean isFragment(String uri) {
        return uri.startsWith("#");
    }

    public static String escapeUri(String path) {
        return needsEscaping(path) ? encodeUri(path) : path;
    }

    public static String encodeUri(String path) {
        StringBuilder encoded = new StringBuilder();
        for (int index = 0; index < path.length(); index++) {
            char c = path.charAt(index);
            if (isReservedChar(c)) {
                // Because '%' is reserved here, an existing %20 becomes %2520 once encoding is
                // triggered: "a b%20" encodes to "a%20b%2520".
                encoded.append(percentEncodeChar(c));
            } else {
                encoded.append(c);
            }

        }
        return StringHelper.asString(encoded);
    }

    private static boolean isReservedChar(char c) {
        return " <>{}|^[]`\"%".indexOf(c) >= 0;
    }

    private static boolean needsEscaping(String path) {
        if (!RoundingUtil.hasValue(path)) {
            return false;
        }
        // Drive and UNC paths are returned unchanged even when they hold spaces.
        if (PathUtil.isDrivePath(path) || PathUtil.isUncPath(path)) {
            return false;
        }
        if (StringHelper.indexOfAny(path, INVALID_URI_CHARS) >= 0) {
            return true;
        }
        for (int i = 0; i < path.length(); i++) {
            // A '%' followed by two hex digits counts as already encoded, and a '%' within the
            // last two characters is not examined.
            if (path.charAt(i) == '%' && (i + 2) < path.length()) {
                String percentEncoded = path.substring(i, i + 3);
                if (!isPercentEncoded(percentEncoded)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPercentEncoded(String input) {
        return (input.length()
                == 3
                && input.charAt(0) == '%'
                && RoundingUtil.isHexDigit(input.charAt(1))
                && RoundingUtil.isHexDigit(input.charAt(2)));
    }

    private static String percentEncodeChar(char c) {

        StringBuilder result = new StringBuilder(3);
            result.setLength(3);
            result.setCharAt(0, '%');
            // Only the low byte of the char is used, with uppercase digits; a space (0x20) gives
            // "%20".
            result.setCharAt(1, HEX_DIGITS[(c & 0xF0) >> 4]);
            result.setCharAt(2, HEX_DIGITS[(c & 0x0F)]);
        return StringHelper.asString(result);
    }
}
