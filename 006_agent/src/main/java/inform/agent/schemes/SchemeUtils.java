package inform.agent.schemes;

/**
 * Unit conversion and comparison helpers of the scheme model.
 */
public class SchemeUtils {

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
