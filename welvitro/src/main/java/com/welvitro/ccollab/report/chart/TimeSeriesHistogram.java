package com.welvitro.ccollab.report.chart;

import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.Week;

/**
 * Allows incrementally building up a time series based on a set of
 * time/value pairs where the output has one entry per period instead of
 * one entry per negligible time.
 *
 * Values falling into the same period (a week by default) are combined
 * into one entry; by default they are summed.
 */
public class TimeSeriesHistogram extends TimeSeries {
  private static final long serialVersionUID = 1L;

  public TimeSeriesHistogram(String seriesName) {
    super(seriesName);
  }

  /**
   * Bucket size for accumulation; the subclasses here override it to use Day.
   */
  public RegularTimePeriod getPeriodForTime(final Date time) {
    return new Week(time);
  }

  protected double accumulateNewValue(double original, double value) {
    return original + value;
  }

  /**
   * The first value in a period is stored as is, and later ones go through accumulateNewValue.
   * E.g. with the default sum, 3 and then 4 in one week store 7.
   */
  public final void accumulateValue(Date time, double value) {
    final RegularTimePeriod period = getPeriodForTime(time);
    Number current = getValue(period);
    if (current == null) {
      // if it's a new period just use the given value
      current = value;
    } else {
      // updating an existing period uses original value and this new value
      current = accumulateNewValue(current.doubleValue(), value);
    }
    addOrUpdate(period, current);
  }

}
