/*
 * Adapts a shared GWT DateTimeFormat to DateBox.Format. format turns null into empty text. parse
 * trims the input, returns null for empty or unparsable text, and on request adds an error style
 * to the box. reset is the only method that removes that style.
 */
package com.welvitro.ccollab.webclient.utils.date;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.datepicker.client.DateBox;

import java.util.Date;

/**
 * A {@link DateBox.Format} for a user's {@link DateTimeFormat} (the shared one, which the default
 * format of the date box does not take). Empty text is no date; text that does not parse is no
 * date and, when asked, marks the box with an error style.
 */
public class CustomFormat implements DateBox.Format
{
	private static final String DATE_BOX_FORMAT_ERROR = "dateBoxFormatError";

	private final DateTimeFormat dateTimeFormat;

	public CustomFormat(DateTimeFormat dateTimeFormat)
	{
		this.dateTimeFormat = dateTimeFormat;
	}

	@Override
	public String format(DateBox dateBox, Date date)
	{
		return date == null ? "" : dateTimeFormat.format(date);
	}

	@Override
	public Date parse(DateBox dateBox, String text, boolean reportError)
	{
		// Null text is treated as empty, so it gives no date rather than throwing.
		String trimmed = text == null ? "" : text.trim();
		if(trimmed.isEmpty())
		{
			return null;
		}
		try
		{
			return dateTimeFormat.parse(trimmed);
		}
		catch(IllegalArgumentException e)
		{
			// The error style is added only when the caller asks for errors and passes a box;
			// otherwise a bad date just yields null.
			if(reportError && dateBox != null)
			{
				dateBox.addStyleName(DATE_BOX_FORMAT_ERROR);
			}
			return null;
		}
	}

	@Override
	public void reset(DateBox dateBox, boolean abandon)
	{
		// parse never removes the error style, so it stays on the box until reset is called; this
		// method does not check for a null box.
		dateBox.removeStyleName(DATE_BOX_FORMAT_ERROR);
	}
}
