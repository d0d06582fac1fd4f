/*
 * Both public methods find one cut index with the same lower-bound binary search and return a
 * subList view on either side of it, so together the two results cover the list exactly once.
 */
package com.welvitro.collections;

import java.util.List;

/**
 * Cuts sorted lists at a value by binary search. The lists must be sorted in ascending natural
 * order; the results are views of them.
 */
public final class SortedLists
{
	private SortedLists()
	{
	}

	/**
	 * The tail of the list from its first element that is not less than {@code baseline}, so an
	 * element equal to the baseline is the first one of the result.
	 */
	public static <T extends Comparable<? super T>> List<T> subListGreaterThan(List<T> list, T baseline)
	{
		return list.subList(firstNotLessThan(list, baseline), list.size());
	}

	/** The head of the list up to (not including) its first element not less than {@code baseline}. */
	public static <T extends Comparable<? super T>> List<T> subListLessThan(List<T> list, T baseline)
	{
		return list.subList(0, firstNotLessThan(list, baseline));
	}

	private static <T extends Comparable<? super T>> int firstNotLessThan(List<T> list, T baseline)
	{
		int low = 0;
		int high = list.size();
		while (low < high)
		{
			// The unsigned shift keeps the midpoint right even if low + high overflows an int. The
			// loop keeps elements before low less than baseline and those from high on not less;
			// for [1,3,3,5] and baseline 3 it narrows to 1.
			int middle = (low + high) >>> 1;
			if (list.get(middle).compareTo(baseline) < 0)
				low = middle + 1;
			else
				high = middle;
		}
		// An empty list gives 0, and a baseline above every element gives size, so the tail is
		// empty and the head is the whole list.
		return low;
	}
}
