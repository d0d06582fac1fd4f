/*
 * Both helpers treat '/' and '\' alike: getFileName finds the last of either, and
 * limitPathToLength finds the first of either after a computed cut point.
 */
package com.welvitro.util;

/**
 * File path helpers that work in the browser as well as on the server. Both '/' and '\' separate
 * the parts of a path.
 */
public final class GWTPathUtils
{
	private static final String ELLIPSIS = "...";

	private GWTPathUtils()
	{
	}

	/** The last part of the path, or the whole path when it has no separator or ends with one. */
	public static String getFileName(String path)
	{
		// With an empty path this searches from -1, finds nothing and returns the empty path.
		int separator = lastSeparator(path, path.length() - 1);
		if (separator < 0 || separator == path.length() - 1)
			return path;
		return path.substring(separator + 1);
	}

	/**
	 * Shortens a path longer than {@code maxLength} by replacing its leading folders with "...",
	 * keeping as many trailing folders as fit, so "src/main/java/Foo.java" limited to 17 becomes
	 * ".../java/Foo.java". When even the file name does not fit, the end of the file name is kept
	 * after the "...".
	 */
	public static String limitPathToLength(String path, int maxLength)
	{
		if (path == null || path.length() <= maxLength)
			return path;
		// start is where the kept tail must begin so that "..." plus the tail fit; the
		// 22-character "src/main/java/Foo.java" with limit 17 gives 22 - 17 + 3 = 8, where a '/'
		// already stands.
		int start = path.length() - maxLength + ELLIPSIS.length();
		// A limit of 3 or less leaves no room after the ellipsis, so only the last maxLength
		// characters come back, and a negative limit gives the empty string.
		if (maxLength <= ELLIPSIS.length())
			return path.substring(path.length() - Math.max(maxLength, 0));
		// Start at a separator, so that no folder is cut in the middle.
		int separator = path.indexOf('/', start);
		int backslash = path.indexOf('\\', start);
		// The earliest separator at or after start keeps the longest tail that still fits.
		if (separator < 0 || (backslash >= 0 && backslash < separator))
			separator = backslash;
		// With no separator after start, the cut falls inside the file name and keeps its last
		// maxLength - 3 characters.
		if (separator >= 0)
			start = separator;
		return ELLIPSIS + path.substring(start);
	}

	private static int lastSeparator(String path, int from)
	{
		return Math.max(path.lastIndexOf('/', from), path.lastIndexOf('\\', from));
	}
}
