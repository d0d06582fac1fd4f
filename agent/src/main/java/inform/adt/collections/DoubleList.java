/*
 * An append-only list of primitive doubles in an array that doubles in size when full.
 */
package inform.adt.collections;

import java.util.Arrays;

/**
 * A growing list of doubles without boxing.
 */
public class DoubleList {
    private double[] items;
    private int size;

    public DoubleList(int capacity) {
        // At least one slot, so the doubling in add always grows: capacity 0 gives 1, then 2, 4,
        // 8.
        items = new double[Math.max(1, capacity)];
    }

    public void add(double value) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = value;
    }

    public double get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return items[index];
    }

    public int size() {
        return size;
    }
}
