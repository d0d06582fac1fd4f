package com.welvitro.html.form;

import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;

/**
 * A form input widget that accepts date values, taking into account the user's time zone.
 * <p>
 * All of the strings in this widget are in ISO 8601 format: yyyy-MM-dd
 */
public class InputDate extends InputText {

	TimeZone timezone = null;

	private static final String FORMAT = "yyyy-MM-dd";

	private static final String SQL_FORMAT = "yyyy-MM-dd";

	/**
	 * Creates the form input element.
	 * <p>
	 * All date entered by the user are parsed according to the given time zone.
	 * <p>
	 * At the start, the contents of the widget are empty, meaning that the user may enter anything reasonable.
	 * 
	 * @param timezone
	 *            what time zone to use
	 */
	public InputDate(TimeZone timezone) {
		super();

		// Ten characters is exactly the length of yyyy-MM-dd, for example "2004-01-31".
		setMaxLength(10);
		setWidth(10);

		this.timezone = timezone;

		// Each instance gets its own formatters in its own time zone, so their use here is not
		// synchronized. The static UTC formatters are shared and are locked on each use.
		dateFormatForUser = createDateFormat(FORMAT, timezone);
		dateFormatForUser.setLenient(false);
		dateFormatSqlForUser = createDateFormat(SQL_FORMAT, timezone);
	}

	/**
	 * If the date value is legal, then it is translated to a java Date and the value of the widget is reset to the date
	 * value formatted according to the given time zone.
	 */
	@Override
	public String validateImpl() {
		// get the value
		String value = getValue();
		// A null value passes. A value that is blank after trimming passes only when blanks are
		// allowed.
		if (value == null)
			return null;

		// cut white space
		value = value.trim();

		// look for blank string
		if (value.length() == 0)
			// print an error because the date is blank
			if (!isBlankAllowed())
				return "Date must be in the form: " + FORMAT;
			else
				return null;
		// else let super validate first
		String problem;
		if ((problem = super.validateImpl()) != null)
			return problem;

		// parse the date in the user's time zone
		Date date = null;
		try {
			date = dateFormatForUser.parse(value);
		} catch (ParseException e) {
			return e.getMessage() + "; should be in the form: " + FORMAT;
		}

		// replace the value with the new translated value
		setValue(date);

		// parse() is not lenient and rejects 2004-13-01 or 1999-99-45,
		// but we still check the components and the year range:
		if (date.getDate() < 1 || date.getDate() > 31 || date.getMonth() < 0 || date.getMonth() > 11 || date.getYear() < 90
				|| date.getYear() > 200) {
			// getYear() counts from 1900 and getMonth() from 0, so 90..200 means 1990..2100 and
			// 0..11 means January..December.
			return "One or more of the date components is out of range (year: 1990...2100, month: 1...12, day: 1...31)";
		}

		// all parameters are within their proper constitutive ranges,
		// but is the date valid as a whole?

		// the earliest and latest valid dates are checked here
		if (CompareUtils.compareDates(date, earliestValidDate) < 0) {
			return "Date is too early; the earliest valid date is: " + dateFormatForUser.format(earliestValidDate);
		}
		if (CompareUtils.compareDates(date, latestValidDate) > 0) {
			// With the default latest bound of 2100-01-01 UTC, a later day in 2100 passes the
			// component check above but is rejected here.
			return "Date is too late; the latest valid date is: " + dateFormatForUser.format(latestValidDate);
		}

		return null;
	}

	/**
	 * Gets the value of this input as a <code>Date</code> object. If there is no legal value then <code>null</code> is
	 * returned.
	 * 
	 * @return the value parsed back to a <code>Date</code> object, <code>null</code> if no legal value present
	 */
	public Date getValueAsDate() {

		// Returns null for a null, empty or unparsable value.
		return convertValueToDate(getValue(), null);
	}

	/**
	 * Gets the value of this input as a <code>String</code> object, translated to the SQL date format (0000-00-00). If
	 * there is no legal value then <code>null</code> is returned.
	 * 
	 * @return the value parsed back to a <code>String</code> object, <code>null</code> if no legal value present
	 */
	public String getValueAsSqlDate() {

		Date date = getValueAsDate();

		return convertDateToSqlDate(date);
	}

	/**
	 * Sets the value of the input to a given legal <code>Date</code> object. If the given date is not within an
	 * acceptable range, the behavior is undefined.
	 */
	public void setValue(Date value) {
		// Callers pass a non-null date. InputDateFilter.setValues substitutes "" for null instead
		// of calling this.
		setValue(dateFormatForUser.format(value));
	}

	/**
	 * Gets the default value of this input as a <code>Date</code> object. If there is no legal value then
	 * <code>null</code> is returned.
	 * 
	 * @return the value parsed back to a <code>Date</code> object, <code>null</code> if no legal value present
	 */
	public Date getDefaultValueAsDate() {

		return convertValueToDate(getDefaultValue(), null);
	}

	/**
	 * Sets the default value of the input to a given legal <code>Date</code> object. If the given date is not within
	 * an acceptable range, the behavior is undefined.
	 */
	public void setDefaultValue(Date value) {
		setDefaultValue(dateFormatForUser.format(value));
	}

	/**
	 * Sets the earliest valid date, with the time of day cut off.
	 */
	public void setEarliestValidDate(Date earliest) {
		// cut time of date
		earliest = DateUtils.truncate(earliest, GregorianCalendar.DAY_OF_MONTH);

		earliestValidDate = earliest;
	}

	public Date getEarliestValidDate() {
		// Returns a copy so callers cannot change the stored bound.
		return (Date) earliestValidDate.clone();
	}

	public TimeZone getTimeZone() {
		return timezone;
	}

	/**
	 * Sets the latest valid date, with the time of day cut off.
	 */
	public void setLatestValidDate(Date latest) {
		// cut time off of date
		latest = DateUtils.truncate(latest, GregorianCalendar.DAY_OF_MONTH);

		latestValidDate = latest;
	}

	public Date getLatestValidDate() {
		return (Date) latestValidDate.clone();
	}

	/**
	 * doesn't update value
	 * 
	 * @param value
	 * @param defaultValue
	 * @return converted value or defaultValue if the conversion failed
	 */
	public Date convertValueToDate(String value, Date defaultValue) {
		if (value == null || value.length() == 0)
			return defaultValue;

		try {
			// parse the date in the user's time zone
			return dateFormatForUser.parse(value);
		} catch (ParseException e) {
			return defaultValue;
		}
	}

	public void setBlankAllowed(boolean allowed) {
		blankAllowed = allowed;
	}

	public boolean isBlankAllowed() {
		return blankAllowed;
	}

	public static String convertDateToSqlDateUTC(Date date) {
		if (date == null)
			return null;

		String s;
		// DateFormat is not thread-safe, and this static instance is shared by all threads.
		synchronized (DATE_FORMAT_SQL_UTC) {
			s = DATE_FORMAT_SQL_UTC.format(date);
		}

		return s;
	}

	public String convertDateToSqlDate(Date date) {
		if (date == null)
			return null;

		return dateFormatSqlForUser.format(date);
	}

	public static String convertDateToValueUTC(Date date) {
		if (date == null)
			return null;

		String s;
		synchronized (DATE_FORMAT_UTC) {
			s = DATE_FORMAT_UTC.format(date);
		}

		return s;
	}

	public String convertDateToValue(Date date) {
		if (date == null)
			return null;

		return dateFormatForUser.format(date);
	}

	/**
	 * Activates drop-down date picker.
	 */
	@Override
	public String getEncodedInitializationScript() {
		if (isReadOnly())
			return "";

		// The Ext format 'Y-m-d' matches the Java pattern yyyy-MM-dd, so the two must change
		// together. A read-only field gets no picker.
		return "var df = new Ext.form.DateField( { format: 'Y-m-d' } );\n" + "df.applyToMarkup('" + getName() + "');";
	}

	private static final DateFormat DATE_FORMAT_UTC = createDateFormat("yyyy-MM-dd", UtcDateUtils.UTC_TIMEZONE);

	private static final DateFormat DATE_FORMAT_SQL_UTC = createDateFormat(SQL_FORMAT, UtcDateUtils.UTC_TIMEZONE);

	DateFormat dateFormatForUser, dateFormatSqlForUser;

	private static DateFormat createDateFormat(String stringFormat, TimeZone timezone) {
		DateFormat format = new SimpleDateFormat(stringFormat);
		format.setTimeZone(timezone);

		return format;
	}

	/**
	 * The default bounds are 1990-01-01 and 2100-01-01 in UTC.
	 */
	private Date earliestValidDate = UtcDateUtils.UTC(UtcDateUtils.createYear(1990), Calendar.JANUARY, 1),

	latestValidDate = UtcDateUtils.UTC(UtcDateUtils.createYear(2100), Calendar.JANUARY, 1);

	private boolean blankAllowed = false;

}
