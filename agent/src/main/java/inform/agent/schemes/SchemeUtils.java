/*
 * Stateless helpers for number parsing, unit conversion and comparison within a tolerance.
 */
package inform.agent.schemes;

/**
 * Conversions and comparisons shared by the scheme readers and writers.
 */
public class SchemeUtils {
    /**
     * Reads a cell or attribute value as an int; a decimal value is truncated. A null, empty or
     * non-numeric value gives 0.
     */
    public static int convertInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // The cast truncates toward zero, so "3.9" gives 3 and "-2.7" gives -2. Values beyond
            // the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double mmToInch(double mm) {
        return mm / 25.4;
    }

    /**
     * Equal within BaseGraphic.FloatTolerance.
     */
    public static boolean isEqual(double value, int other) {
        return Math.abs(value - other) <= BaseGraphic.FloatTolerance;
    }
}
