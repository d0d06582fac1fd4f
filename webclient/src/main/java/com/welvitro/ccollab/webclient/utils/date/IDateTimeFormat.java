package com.welvitro.ccollab.webclient.utils.date;

import com.google.gwt.i18n.shared.DateTimeFormat;

/**
 * Interface for classes that need date and time formatters
 */
public interface IDateTimeFormat
{
	/**
	 * Setters take a DateTimeFormat pattern string. Getters return formatters built from the last
	 * accepted pattern.
	 */
	public DateTimeFormat getDateFormat();

	public void setDateFormat(String datePattern);

	public DateTimeFormat getTimeFormat();

	public void setTimeFormat(String timePattern);

	public DateTimeFormat getDateTimeFormat();
}
