/*
 * Turns a null string into the empty string; other strings pass through unchanged.
 */
package inform.common;

/**
 * Null-to-empty helpers.
 */
public class Empty {
    public static String notNull(String s) {
        return s == null ? "" : s;
    }
}
