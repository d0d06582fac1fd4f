/*
 * Keeps a date pattern and a time pattern, each with a DateTimeFormat built from it using the
 * current locale's symbols. The constructor installs default patterns from DateTimePatterns. Each
 * setter ignores null or empty input, so the earlier pattern and formatter stay in place.
 * getDateTimeFormat builds a new combined formatter on every call.
 */
package com.welvitro.ccollab.webclient.utils.date;

import com.google.common.base.Strings;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DateTimeFormatInfo;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.util.DateTimePatterns;

/**
 * This class provides formatting dates and time based on current user
 *
 */
public class UserDateTimeFormat implements IDateTimeFormat
{
	/**
	 * Read once when the class loads, so every instance uses the locale that was active then.
	 */
	private static final DateTimeFormatInfo currentDateTimeFormatInfo = LocaleInfo.getCurrentLocale().getDateTimeFormatInfo();

	private DateTimeFormat dateFormat;
	private DateTimeFormat timeFormat;
	private String datePattern;
	private String timePattern;

	public UserDateTimeFormat()
	{
		setDateFormat(DateTimePatterns.DATE.getPattern());
		setTimeFormat(DateTimePatterns.TIME.getPattern());
	}
	
	@Override
	public DateTimeFormat getDateFormat()
	{
		return dateFormat;
	}

	@Override
	public void setDateFormat(String datePattern)
	{
		if (Strings.isNullOrEmpty(datePattern))
			return;

		this.datePattern = datePattern;

		// The empty anonymous subclass is there because this DateTimeFormat constructor is
		// protected.
		dateFormat = new DateTimeFormat(datePattern, currentDateTimeFormatInfo)
		{
		};
	}

	@Override
	public DateTimeFormat getTimeFormat()
	{
		return timeFormat;
	}

	@Override
	public void setTimeFormat(String timePattern)
	{
		if (Strings.isNullOrEmpty(timePattern))
			return;

		this.timePattern = timePattern;

		timeFormat = new DateTimeFormat(timePattern, currentDateTimeFormatInfo)
		{
		};
	}

	@Override
	public DateTimeFormat getDateTimeFormat()
	{
		IDateTimeTemplates dateTimeTemplates = DateUtils.getDateTimeTemplates();
		// For example, "dd/MM/yyyy" and "HH:mm" become the pattern "dd/MM/yyyy, HH:mm".
		SafeHtml dateTimeTemplateHtml = dateTimeTemplates.getDateTimeSeparatedByComma(datePattern, timePattern);
		String dateTimePattern = dateTimeTemplateHtml.asString();

		DateTimeFormat dateTimeFormat = new DateTimeFormat(dateTimePattern, currentDateTimeFormatInfo)
		{
		};
		return dateTimeFormat;
	}
}
