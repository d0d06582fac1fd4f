/*
 * Charts active users per day as bars, drawn from the application state log from the chart's start
 * date onward. Each log entry adds its past-month active user count to a per-day histogram that
 * keeps the largest value seen that day. The finished series becomes a time-series bar chart whose
 * integer range axis starts at zero.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.streams.NullStreamVisitor;
import com.welvitro.streams.TypedInputStreamUtils;

import java.io.IOException;
import java.util.Date;

import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Day;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesCollection;

public class ChartActiveUsers extends AbstractAppStateChart {
  @Override
  public String getDefaultTitle() {
    return "Active Users";
  }

  @Override
  public JFreeChart createJFreeChart() throws IOException {
    TypedInputStreamUtils.visitAndCloseAlways(getResultStream(), new NullStreamVisitor<ICollaboratorStoredProcedures.ApplicationStateLogEntry>() {
      @Override
      public boolean accept(ICollaboratorStoredProcedures.ApplicationStateLogEntry log) {
        series.accumulateValue(log.getSnapshotDate(), log.getNumUsersActivePastMonth());
        return true;
      }
    });

    final JFreeChart chart = CollabChartUtils.createTimeSeriesBarChart(getDefaultTitle(), "Time", "Active Users in the last 30 days", new TimeSeriesCollection(series), false, false, false);
    CollabChartUtils.setIntegerValueAxis(chart.getXYPlot().getRangeAxis());
    chart.getXYPlot().getRangeAxis().setLowerBound(0);
    return chart;
  }

  private final TimeSeriesHistogram series = new TimeSeriesHistogram("activeusers") {
    private static final long serialVersionUID = 1L;

    @Override
    public RegularTimePeriod getPeriodForTime(Date time) {
      return new Day(time);
    }

    @Override
    protected double accumulateNewValue(double original, double value) {
      return Math.max(original, value);
    }
  };
}
