/*
 * A null-or-empty test for strings; a string of spaces is not void.
 */
package inform.adt;

/**
 * String helpers.
 */
public class Strings {
    /**
     * A string is void when it is null or has no characters.
     */
    public static boolean isVoid(String s) {
        return s == null || s.isEmpty();
    }
}
