/*
 * Holds nothing but a CharMatcher for both slash kinds, so paths written with either separator
 * split the same way; the private constructor keeps the class from being instantiated.
 */
package com.welvitro.collections;

import com.google.common.base.CharMatcher;

/**
 * Path handling shared with the trees of file paths that the client builds.
 */
public final class IncrementalPathTreeBuilder
{
	/** Matches the characters that separate the parts of a path: '/' and '\'. */
	public static final CharMatcher PATH_SEPARATOR_MATCHER = CharMatcher.anyOf("/\\");

	private IncrementalPathTreeBuilder()
	{
	}
}
