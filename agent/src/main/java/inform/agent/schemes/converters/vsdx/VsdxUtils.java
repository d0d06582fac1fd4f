/*
 * Static helpers for reading raw cell strings.
 */
package inform.agent.schemes.converters.vsdx;

/**
 * Cell value helpers of the VSDX reader.
 */
public class VsdxUtils {
    /**
     * A cell is themed when it has no value of its own or holds the literal "Themed" (a THEMEVAL()
     * formula): the theme then gives its value.
     */
    public static boolean isThemed(String value) {
        // E.g. null and "Themed" give true, "0" gives false.
        return value == null || "Themed".equals(value);
    }

    /**
     * The formula of a cell, or null when the cell has none (no F attribute, or "No Formula").
     */
    public static String validateFunction(String function) {
        if (function == null || function.isEmpty() || "No Formula".equals(function)) {
            return null;
        }
        return function;
    }

    /**
     * Parses a number; an empty or malformed value gives defaultValue, or throws
     * NumberFormatException when defaultValue is null.
     */
    public static double convertDouble(String value, Double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            if (defaultValue == null) {
                // A new exception is thrown so that its message names the rejected value.
                throw new NumberFormatException("Not a number: " + value);
            }
            return defaultValue;
        }
    }
}
