/*
 * Wraps a HashMap with boxed keys, so lookup goes by Double.equals: 0.0 and -0.0 are different
 * keys, and NaN finds NaN.
 */
package inform.adt.collections;

import java.util.HashMap;

/**
 * Map from double keys to double values.
 */
public class DoubleDoubleMap {
    private final HashMap<Double, Double> map = new HashMap<>();

    public void put(double key, double value) {
        map.put(key, value);
    }

    /**
     * Returns the value for key, or defaultValue when the key is absent.
     */
    public double get(double key, double defaultValue) {
        Double v = map.get(key);
        return v == null ? defaultValue : v;
    }
}
