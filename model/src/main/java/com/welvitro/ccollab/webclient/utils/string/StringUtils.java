/*
 * Offers null-safe emptiness checks and a fallback; white space counts as content throughout.
 */
package com.welvitro.ccollab.webclient.utils.string;

/**
 * Null-safe string checks shared by the web client and the server.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	/** True for null and for the empty string. */
	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value)
	{
		return !isEmpty(value);
	}

	/** The value, or the default when the value is null or empty. */
	public static String getValueOrDefault(String value, String defaultValue)
	{
		// Only null or "" fall back; "  " is returned as is.
		return isEmpty(value) ? defaultValue : value;
	}
}
