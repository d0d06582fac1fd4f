/*
 * Keeps exactly five connection values as an unmodifiable list built from any list of objects. The
 * getters, comparison, equality and hashing all work on the same five positions.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmConnectionParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connection values A to E; equal when all five are equal.
 */
public final class ScmConnectionParameters implements IScmConnectionParameters {
    private final List<String> values;

    private ScmConnectionParameters(List<String> values) {
        this.values = Collections.unmodifiableList(values);
    }

    /**
     * Takes the first five values (missing ones are null); a null list gives five nulls.
     */
    public static ScmConnectionParameters fromList(List<?> list) {
        List<String> values = new ArrayList<String>(5);
        for (int i = 0; i < 5; i++) {
            // Positions past the end of the list, or all five for a null list, become null.
            // Entries after the fifth are ignored, and every other value is stored as its toString
            // text.
            Object value = list != null && i < list.size() ? list.get(i) : null;
            values.add(value == null ? null : value.toString());
        }
        return new ScmConnectionParameters(values);
    }

    @Override
    public String getConfigA() { return values.get(0); }

    @Override
    public String getConfigB() { return values.get(1); }

    @Override
    public String getConfigC() { return values.get(2); }

    @Override
    public String getConfigD() { return values.get(3); }

    @Override
    public String getConfigE() { return values.get(4); }

    @Override
    public List<String> asList() {
        return values;
    }

    /**
     * Value by value, a null before any text.
     */
    @Override
    public int compareTo(IScmConnectionParameters o) {
        List<String> other = o.asList();
        for (int i = 0; i < 5; i++) {
            String x = values.get(i);
            // The other side may be a different implementation with a shorter list; its missing
            // positions count as null.
            String y = i < other.size() ? other.get(i) : null;
            // Example: ["a", null] against ["a", "b"] ties at the first position and returns -1 at
            // the second, because null sorts first.
            int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
            if (c != 0)
                return c;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only another ScmConnectionParameters can be equal, even if a different implementation
        // reports the same five values.
        return o instanceof ScmConnectionParameters && values.equals(((ScmConnectionParameters) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
