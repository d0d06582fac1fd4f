/*
 * Renders one chart per request as a PNG. The "chart" parameter selects the chart class, and every
 * request parameter is copied into that chart's map, so size, title and data come from the URL.
 * The image is drawn at the chart's clamped width and height. The engine comes from
 * CollabReusable, and closeSession(false) runs after each request, even when it fails.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Implements a simple servlet for serving one or more charts using {@link JFreeChart} charts.
 */
public class JFreeChartServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final boolean LOG_TIMINGS = false;
  private static final Log log = LogFactory.getLog(JFreeChartServlet.class);

  @Override
  public void init() throws ServletException {
  }

  @Override
  public void destroy() {
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    StopWatch timer = new StopWatch();
    timer.start();

    CollabReusable.init(request);
    Engine engine = CollabReusable.getEngine(request);
    try {
      // An unknown class name yields null here, which raises a ServletException that the catch
      // below only logs.
      AbstractCollabChart chart = CollabChartUtils.getChartFromClass(request.getParameter("chart"));
      if (chart == null)
        throw new ServletException("Input error: chart type unknown: " + request.getParameter("chart"));

      chart.setEngine(engine);
      Enumeration<String> en = request.getParameterNames();
      while (en.hasMoreElements()) {
        String key = en.nextElement();
        // Request values become the chart's settings, replacing any earlier entries with the same
        // keys; getParameter returns only the first value of a repeated name.
        chart.getParameters().put(key, request.getParameter(key));
      }

      JFreeChart jFreeChart = chart.getJFreeChart();

      BufferedImage bufferedImage = jFreeChart.createBufferedImage(chart.getChartWidthInPixels(), chart.getChartHeightInPixels());

      response.setContentType("image/png");

      ChartUtilities.writeBufferedImageAsPNG(response.getOutputStream(), bufferedImage);
    } catch (Exception ex) {
      // errors are only logged, not rethrown
      log.error(ex);
    } finally {
      CollabReusable.closeSession(false);
    }
  }
}
