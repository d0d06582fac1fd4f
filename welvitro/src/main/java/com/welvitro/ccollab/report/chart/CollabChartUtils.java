/*
 * Static helpers for the chart code: getChartFromClass turns a class name back into a chart object
 * by reflection, and the other two build a date-axis bar chart and switch a value axis to
 * whole-number ticks.
 */
package com.welvitro.ccollab.report.chart;

import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * What the charts share: making them by class name and the common chart shapes.
 */
public final class CollabChartUtils {
  private static final Log log = LogFactory.getLog(CollabChartUtils.class);

  private CollabChartUtils() {
  }

  /**
   * A new chart of the class named (as AbstractCollabChart.getUrlToChart writes it); null when the
   * name is null or names no class of a chart that can be made.
   */
  public static AbstractCollabChart getChartFromClass(String className) {
    if (className == null)
      return null;
    try {
      // Loaded without initializing, so a class that turns out not to be a chart never has its
      // static initializer run here.
      final Class<?> type = Class.forName(className, false, CollabChartUtils.class.getClassLoader());
      // Interfaces count as abstract, so they also give null.
      if (!AbstractCollabChart.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()))
        return null;
      // Needs a no-argument constructor that can be reached; a missing or inaccessible one, or a
      // constructor that throws, ends as a ReflectiveOperationException and so as null.
      return (AbstractCollabChart) type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      log.debug("No chart of class " + className, e);
      return null;
    }
  }

  /**
   * A vertical bar chart of the time series: time along the x axis (as dates), values along the y
   * axis.
   */
  public static JFreeChart createTimeSeriesBarChart(String title, String timeAxisLabel, String valueAxisLabel, IntervalXYDataset dataset,
                                                    boolean legend, boolean tooltips, boolean urls) {
    // The true makes the x axis a date axis.
    return ChartFactory.createXYBarChart(title, timeAxisLabel, true, valueAxisLabel, dataset, PlotOrientation.VERTICAL, legend, tooltips, urls);
  }

  /** Makes the axis show whole numbers only. */
  public static void setIntegerValueAxis(ValueAxis axis) {
    axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
  }
}
