/*
 * Binary search over a sorted range of an int array, plus unboxing a list of Long values into a
 * primitive long array.
 */
package com.aspose.diagram.internal.support;

import java.util.ArrayList;

public class ArrayUtils {

	public static byte[] EMPTY = new byte[0];

	public static int binarySearch(int[] a, int fromIndex, int length, int key) {
		int low = fromIndex;

		int high = fromIndex + length - 1;

		while (low <= high) {
			int mid = (low + high) >> 1;

			int midVal = a[mid];

			if (midVal < key) {
				low = mid + 1;
			} else if (midVal > key) {
				high = mid - 1;
			} else {
				return mid; // key found
			}
		}

		// Not found returns -(insertion point + 1); e.g. searching 5 in {1,3,7} ends with low=2
		// and returns -3, so a negative result always means absent.
		return -(low + 1); // key not found.
	}

	public static long[] toLongArray(ArrayList array) {
		long[] result = new long[array.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Long)array.get(i);
		}

		return result;
	}

}
