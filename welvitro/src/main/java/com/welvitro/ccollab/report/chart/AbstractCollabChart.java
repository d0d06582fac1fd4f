/*
 * Turns a subclass's plot into a styled JFreeChart while keeping every chart setting in one
 * string-to-string parameter map. Setters write into the map and getters parse it back with
 * defaults and clamps, so the map alone can rebuild a chart; getUrlToChart adds the class name and
 * encodes the map into a chart URL. Subclasses supply createJFreeChart and a default title, and
 * use the engine, which whoever builds the chart sets beforehand. getJFreeChart then applies the
 * title, white background, padding and axis-label choice, and gives XY plots extra headroom.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.ui.RectangleInsets;
import org.owasp.esapi.ESAPI;

/**
 * Base class for charts served by JFreeChartServlet; chart settings are kept
 * as string parameters so a chart can be rebuilt from its URL.
 */
public abstract class AbstractCollabChart {
  /**
   * Upper limits applied to the parsed width and height, whatever the parameter says.
   */
  private static final int MAX_CHART_WIDTH = 2000;
  private static final int MAX_CHART_HEIGHT = 2000;
  /**
   * Fallbacks passed to NumberUtils.parseInteger for the width and height parameters.
   */
  private static final int DEFAULT_CHART_WIDTH = 250;
  private static final int DEFAULT_CHART_HEIGHT = 175;
  /**
   * Parameter keys; they double as URL query names because the servlet copies every request
   * parameter into the same map.
   */
  private static final String PARAM_CHART_CLASS = "chart";
  private static final String PARAM_WIDTH = "width";
  private static final String PARAM_HEIGHT = "height";
  private static final String PARAM_TITLE = "title";
  /**
   * Stored as the title value to mean no title; getTitle turns it into null, so a real title
   * spelled exactly like this is hidden too.
   */
  private static final String PARAM_TITLE_HIDDEN = "hidden";
  private static final String PARAM_AXIS_LABELS = "axis-labels";

  // extra plot insets in pixels
  private static final RectangleInsets STANDARD_PLOT_RECTANGLE_INSETS = new RectangleInsets(5,0,0,15);

  /**
   * Set by the code that builds the chart, such as the servlet, and read by subclasses that query
   * data.
   */
  private Engine engine;

  /**
   * The one store for all settings; getParameters returns this same map, so callers can edit it
   * directly.
   */
  private final Map<String, String> params = new HashMap<>();

  private static final Log log = LogFactory.getLog(AbstractCollabChart.class);

  /**
   * Return the default title to use the chart, which may be over-ridden.
   */
  public abstract String getDefaultTitle();

  /**
   * This must be implemented to return a configured and fully drawable chart.
   *
   * @throws IOException
   */
  protected abstract JFreeChart createJFreeChart() throws IOException;

  /**
   * Creates the chart and applies the common title, styling and axis settings.
   *
   * @throws IOException
   */
  public final JFreeChart getJFreeChart() throws IOException {
    // The subclass builds the plot first; the steps below then override its title and styling.
    final JFreeChart chart = createJFreeChart();
    chart.setTitle(getTitle());
    chart.setBackgroundPaint(Color.white);
    chart.setBorderVisible(false);
    chart.setPadding(RectangleInsets.ZERO_INSETS);
    chart.getPlot().setInsets(STANDARD_PLOT_RECTANGLE_INSETS);
    chart.setAntiAlias(false);
    // Labels are cleared on both axes; either helper throws UnsupportedOperationException for a
    // plot that is neither a CategoryPlot nor an XYPlot.
    if (!getHasAxisLabels()) {
      getDomainAxis(chart).setLabel(null);
      getRangeAxis(chart).setLabel(null);
    }

    // XY plots get room above the highest value. Example: a range of 0 to 200 has length 200, and
    // 200 / 50 = 4, so the upper bound becomes 204; a range of 0 to 10 gives 0.2, raised to the
    // minimum of 1, so 11.
    if (chart.getPlot() instanceof XYPlot) {
      final Range r = getRangeAxis(chart).getRange();
      final double increase = Math.max(1.0, r.getLength() / 50.0);
      final Range r2 = new Range(r.getLowerBound(), r.getUpperBound() + increase);
      getRangeAxis(chart).setRange(r2);
    }
    return chart;
  }

  public final String getUrlToChart() {
    // Storing the class name lets the servlet create the same chart class; it is put into the
    // shared map, so it stays there afterwards.
    getParameters().put(PARAM_CHART_CLASS, getClass().getName());
    return "chart?" + Strings.urlParamsEncode(getParameters());
  }

  public final String getImgElementForChart() {
    // Only the alt text is HTML-encoded here; the URL comes from the encoded parameter map and the
    // sizes are clamped integers.
    return "<img border=0 src=\"" + this.getUrlToChart() + "\" width=\"" + getChartWidthInPixels() + "\" height=\"" + getChartHeightInPixels() + "\" alt=\"" + ESAPI.encoder().encodeForHTML(getChartAltText()) + "\">";
  }

  public final int getChartWidthInPixels() {
    // Clamped to 0..2000: width=-5 gives 0, width=5000 gives 2000, and no width gives 250.
    return Math.min(MAX_CHART_WIDTH, Math.max(0, NumberUtils.parseInteger(getParameters().get(PARAM_WIDTH), DEFAULT_CHART_WIDTH)));
  }

  public final void setChartWidthInPixels(final int x) {
    getParameters().put(PARAM_WIDTH, String.valueOf(x));
  }

  public final int getChartHeightInPixels() {
    return Math.min(MAX_CHART_HEIGHT, Math.max(0, NumberUtils.parseInteger(getParameters().get(PARAM_HEIGHT), DEFAULT_CHART_HEIGHT)));
  }

  public final void setChartHeightInPixels(final int x) {
    getParameters().put(PARAM_HEIGHT, String.valueOf(x));
  }

  public final void setTitle(final String title) {
    // null or empty means hidden title
    getParameters().put(PARAM_TITLE, StringUtils.defaultIfEmpty(title, PARAM_TITLE_HIDDEN));
  }

  public final String getTitle() {
    final String title = getParameters().get(PARAM_TITLE);
    // unset or empty falls back to the default title; the hidden marker hides the title
    if (StringUtils.isNotEmpty(title)) {
      if (PARAM_TITLE_HIDDEN.equals(title))
        return null;
      else
        return title;
    } else {
      return getDefaultTitle();
    }
  }

  /**
   * A hidden title makes getTitle return null, so the alt text falls back to the default title
   * instead.
   */
  public final String getChartAltText() {
    // TODO: Return relevant info about chart
    return "Chart: " + StringUtils.defaultIfEmpty(getTitle(), getDefaultTitle());
  }

  public final void setHasAxisLabels(final boolean hasLabels) {
    getParameters().put(PARAM_AXIS_LABELS, String.valueOf(hasLabels));
  }

  public final boolean getHasAxisLabels() {
    // A missing or empty parameter counts as true; any value other than "true" in any case counts
    // as false.
    return Boolean.parseBoolean(StringUtils.defaultIfEmpty(getParameters().get(PARAM_AXIS_LABELS), Boolean.TRUE.toString()));
  }

  /**
   * Picks the axis by plot type; only CategoryPlot and XYPlot are handled, as in getRangeAxis
   * below.
   */
  protected static final Axis getDomainAxis(final JFreeChart chart) {
    if (chart.getPlot() instanceof CategoryPlot) {
      return chart.getCategoryPlot().getDomainAxis();
    } else if (chart.getPlot() instanceof XYPlot) {
      return chart.getXYPlot().getDomainAxis();
    } else {
      throw new UnsupportedOperationException("Don't know this plot class: " + chart.getPlot().getClass().getName());
    }
  }

  protected static final ValueAxis getRangeAxis(final JFreeChart chart) {
    if (chart.getPlot() instanceof CategoryPlot) {
      return chart.getCategoryPlot().getRangeAxis();
    } else if (chart.getPlot() instanceof XYPlot) {
      return chart.getXYPlot().getRangeAxis();
    } else {
      throw new UnsupportedOperationException("Don't know this plot class: " + chart.getPlot().getClass().getName());
    }
  }

  public final Engine getEngine() {
    return engine;
  }

  public final void setEngine(final Engine engine) {
    this.engine = engine;
  }

  public final Map<String, String> getParameters() {
    return params;
  }
}
