/*
 * Keeps an optional start date in the chart parameters as epoch milliseconds, so it survives the
 * URL round trip.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;

public abstract class AbstractDateBasedChart extends AbstractCollabChart {
  protected static final String PARAM_START_DATE = "startDate";

  public AbstractDateBasedChart setStartDate(final Date start) {
    if (start == null) {
      getParameters().remove(PARAM_START_DATE);
    } else {
      getParameters().put(PARAM_START_DATE, String.valueOf(start.getTime()));
    }
    return this;
  }

  public Date getStartDate() {
    final long millis = NumberUtils.convertLong(getParameters().get(PARAM_START_DATE), -1);
    // The -1 default and any stored value at or below zero read back as null, so a start at the
    // epoch itself is lost.
    if (millis <= 0) {
      return null;
    } else {
      return UtcDateUtils.UTC(millis);
    }
  }
}
