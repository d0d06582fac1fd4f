/*
 * Each constant stores one fixed pattern that getPattern returns unchanged: DATE gives
 * year-month-day and TIME a 24-hour hour and minute.
 */
package com.welvitro.util;

/**
 * The default date and time patterns (in the syntax of {@code SimpleDateFormat} and GWT's
 * {@code DateTimeFormat}), used where a user has set no pattern of their own.
 */
public enum DateTimePatterns
{
	DATE("yyyy-MM-dd"),
	TIME("HH:mm");

	private final String pattern;

	private DateTimePatterns(String pattern)
	{
		this.pattern = pattern;
	}

	public String getPattern()
	{
		return pattern;
	}
}
