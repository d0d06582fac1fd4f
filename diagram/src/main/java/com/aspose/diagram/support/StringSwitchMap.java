/*
 * Filled once from an array and only read afterwards, so each lookup is a single hash search.
 */
package com.aspose.diagram.support;

import java.util.HashMap;

/**
 * Maps each of a fixed list of strings to its index, for switching on a string.
 */
public class StringSwitchMap {

    private final HashMap<String, Integer> indexes = new HashMap<String, Integer>();

    public StringSwitchMap(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            // A duplicate key keeps the index of its last occurrence, since put replaces the
            // earlier one.
            indexes.put(keys[i], i);
        }
    }

    /**
     * The index of the key, or -1 when it is not in the list.
     */
    public int indexOf(String key) {
        Integer index = indexes.get(key);
        return index == null ? -1 : index;
    }
}
