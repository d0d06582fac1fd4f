/*
 * Its one factory returns a new empty map with initial capacity 0, typed as HashMap rather than
 * Map.
 */
package com.welvitro.util;

import java.util.HashMap;

/**
 * Builds {@link HashMap}s for callers whose signatures need that exact type. Each call returns a
 * new map that the caller may change.
 */
public final class HashMaps
{
	private HashMaps()
	{
	}

	public static <K, V> HashMap<K, V> emptyHashMap()
	{
		return new HashMap<K, V>(0);
	}
}
