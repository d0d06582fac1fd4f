/*
 * Formats a double as text, dropping the fraction of whole numbers.
 */
package inform.adt;

/**
 * Numbers to text.
 */
public class NumberConverter {
    /**
     * A whole number without fraction ("15", not "15.0"), any other as Java writes it.
     */
    public static String doubleToString(double value) {
        // NaN fails the rint test and prints as "NaN"; -0.0 prints as "0".
        return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
