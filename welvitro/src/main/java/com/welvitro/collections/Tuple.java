/*
 * Wraps a private copy of the values, so equality, hash code and text all follow the elements in
 * order.
 */
package com.welvitro.collections;

import java.util.Arrays;

/**
 * An immutable, ordered, fixed-length sequence of values of one type, e.g. an SCM version
 * specification (path, revision).
 */
public final class Tuple<T> {
    private final Object[] items;

    @SafeVarargs
    public Tuple(T... items) {
        // Cloning keeps later changes to an array passed as the varargs from reaching the tuple.
        this.items = items.clone();
    }

    public int size() {
        return items.length;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) items[index];
    }

    @Override
    public boolean equals(Object o) {
        // Compares element by element, so new Tuple<>("a", "1") equals another Tuple built from
        // "a" and "1", and hashCode agrees with it.
        return o instanceof Tuple && Arrays.equals(items, ((Tuple<?>) o).items);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(items);
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
