/*
 * One factory returns an empty list with initial capacity 0; the other returns a list sized for
 * one that holds the given element, even a null one.
 */
package com.welvitro.util;

import java.util.ArrayList;

/**
 * Builds {@link ArrayList}s for callers whose signatures need that exact type. Each call returns a
 * new list that the caller may change.
 */
public final class ArrayLists
{
	private ArrayLists()
	{
	}

	public static <T> ArrayList<T> emptyArrayList()
	{
		return new ArrayList<T>(0);
	}

	public static <T> ArrayList<T> singletonArrayList(T element)
	{
		ArrayList<T> list = new ArrayList<T>(1);
		list.add(element);
		return list;
	}
}
