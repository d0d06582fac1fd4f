/*
 * Date report filter: the form shows a date input in the configured time zone, the submitted text
 * is converted to an SQL date string for the report, and the default is held as a Date that can be
 * set from several text patterns and read back as yyyy-MM-dd in that zone. The EndDate parameter
 * gets the last second of its day so the range includes that whole day.
 */
package com.welvitro.ccollab.report;

import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputDate;
import com.welvitro.util.UtcDateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter for a date report parameter, edited through a date input in the given time zone.
 */
public class FilterDate extends FilterBase
{
  private static final Log log = LogFactory.getLog(FilterDate.class);

  /**
   * Tried in order by DateUtils.parseDate; the first pattern that parses the whole string wins, so
   * dash-, slash- and dot-separated forms are all accepted.
   */
  private static final String[] parsePatterns = new String[]{"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "d MMM yyyy", "yyyy-MM-dd hh:mm:ss"};

  private final TimeZone timezone;

  private static final String defaultPattern = "yyyy-MM-dd";

  /**
   * Starts as the current moment from UtcDateUtils until setDefaultValue replaces it.
   */
  private java.util.Date defaultValue = UtcDateUtils.UTC();

  public FilterDate(TimeZone timezone)
  {
    this.timezone = timezone;
  }

  @Override
  protected IFormInput getBaseFormInput()
  {
    final InputDate input = new InputDate(timezone);
    input.setDefaultValue(defaultValue);
    return input;
  }

  @Override
  public String getParameterValue(String inputValue)
  {
    final InputDate inputDate = new InputDate(timezone);
    // A null result means the text could not be read as a date; null is then returned instead of a
    // parameter value.
    final Date date = inputDate.convertValueToDate(inputValue, null);
    if (date == null)
    {
      log.debug("The date value could not be parsed.");
      return null;
    }
    String result = inputDate.convertDateToSqlDate(date);

    // The date range is inclusive, so set the end date to the very last
    // moment of the selected day in order to get reviews submitted on that
    // day.
    if ("EndDate".equals(getParameterName()))
      result += " 23:59:59";
    return result;
  }

  @Override
  public String getDefaultValue()
  {
    // Formats in the filter's zone, so the shown day can differ from the UTC day near midnight.
    return UtcDateUtils.getDateString(defaultValue, timezone, new SimpleDateFormat(defaultPattern));
  }

  @Override
  public void setDefaultValue(String defaultValue)
  {
    try
    {
      this.defaultValue = DateUtils.parseDate(defaultValue, parsePatterns);
    }
    catch (ParseException pe)
    {
      // On failure the previous default, initially the current moment, is kept.
      log.warn("Could not parse default value for date filter: " + defaultValue);
    }
  }

  /**
   * <p>
   * Retrieves a default start date to be populated in our form filter UI. Returns the current date minus 1 week.
   * </p>
   * <p>
   * The report expects the date to be formated as "yyyy-MM-dd".
   * </p>
   * 
   * @return A default start date.
   */
  public String getDefaultStartDate()
  {
    // Calendar.getInstance uses the JVM's default zone; only the formatting below applies the
    // filter's time zone.
    final Calendar cal = Calendar.getInstance();
    // Set the default start date to exactly 1 week before the current date.
    cal.add(Calendar.WEEK_OF_YEAR, -1);
    final SimpleDateFormat dateFormat = new SimpleDateFormat(defaultPattern);
    dateFormat.setTimeZone(timezone);
    return dateFormat.format(cal.getTime());
  }

  /**
   * <p>
   * Retrieves a default end date to be populated in our form filter UI. Returns the current date and a time of
   * 23:59:59.
   * </p>
   * <p>
   * The report expects the date to be formated as "yyyy-MM-dd HH:mm:ss".
   * </p>
   * 
   * @return A default end date.
   */
  public String getDefaultEndDate()
  {
    final Calendar cal = Calendar.getInstance();
    final SimpleDateFormat dateFormat = new SimpleDateFormat(defaultPattern);
    dateFormat.setTimeZone(timezone);
    // The date range is inclusive, so set the end date to the very last
    // moment of the selected day in order to get reviews submitted on that
    // day.
    return dateFormat.format(cal.getTime()) + " 23:59:59";
  }
}
