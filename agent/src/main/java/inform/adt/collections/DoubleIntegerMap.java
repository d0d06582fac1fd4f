/*
 * Wraps a LinkedHashMap keyed by boxed doubles and walks it through Cursor objects instead of map
 * entries; lookup goes by Double.equals.
 */
package inform.adt.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from double keys to int values; iteration follows insertion order.
 */
public class DoubleIntegerMap {
    private final LinkedHashMap<Double, Integer> map = new LinkedHashMap<>();

    /**
     * One entry seen by the iterator.
     */
    public static class Cursor {
        public double key;
        public int value;
    }

    public void put(double key, int value) {
        // Putting a key that is already present replaces its value but keeps its place in the
        // iteration order.
        map.put(key, value);
    }

    /**
     * Returns the value for key, or defaultValue when the key is absent.
     */
    public int get(double key, int defaultValue) {
        Integer v = map.get(key);
        return v == null ? defaultValue : v;
    }

    public boolean contains(double key) {
        return map.containsKey(key);
    }

    public void clear() {
        map.clear();
    }

    public Iterator<Cursor> iterator() {
        // The iterator walks the live map: changing the map while walking raises
        // ConcurrentModificationException, and remove is not supported.
        final Iterator<Map.Entry<Double, Integer>> it = map.entrySet().iterator();
        return new Iterator<Cursor>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Cursor next() {
                Map.Entry<Double, Integer> e = it.next();
                // A fresh Cursor per entry, so a caller may keep one after moving on.
                Cursor c = new Cursor();
                c.key = e.getKey();
                c.value = e.getValue();
                return c;
            }
        };
    }
}
