/*
 * Declares SafeHtml templates that join date and time strings with short words or a comma;
 * DateUtils creates their implementation once through GWT.create.
 */
package com.welvitro.ccollab.webclient.utils.date;

import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;

/**
 * GWT templates for formatting dates and time
 *
 */
public interface IDateTimeTemplates extends SafeHtmlTemplates
{
	@Template("on {0} at {1}")
	SafeHtml getOnDateAtTime(String date, String time);

	@Template("{0} at {1}")
	SafeHtml getDateAtTime(String date, String time);

	@Template("on {0}")
	SafeHtml getOnDate(String date);

	@Template("at {0}")
	SafeHtml getAtTime(String time);

	/**
	 * UserDateTimeFormat uses this to join its two patterns into one combined pattern.
	 */
	@Template("{0}, {1}")
	SafeHtml getDateTimeSeparatedByComma(String date, String time);
}
