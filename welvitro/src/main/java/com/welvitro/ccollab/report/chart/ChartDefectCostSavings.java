/*
 * Draws a stacked bar chart that compares the monthly cost of uncaught defects under the old
 * process with a Collaborator bar split into zero cost and the full amount as savings. The figures
 * travel as one parameter: setData flattens a map into key=value pairs joined with '&', and
 * createJFreeChart parses them back with getData. If that parameter is missing or yields no pairs,
 * an error is logged and null is returned.
 */
package com.welvitro.ccollab.report.chart;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.awt.Color;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

public class ChartDefectCostSavings extends AbstractCollabChart {
  private static final Log LOG = LogFactory.getLog(ChartDefectCostSavings.class);

  private static final String SERIALIZED_DATA_PARAM_NAME = "savingsData";


  /**
   * Values use Double's string form, e.g. {uncaughtDefectsCostPerMonth=1200.0} becomes
   * "uncaughtDefectsCostPerMonth=1200.0"; a null or empty map removes the parameter.
   */
  public ChartDefectCostSavings setData(Map<String, Double> data) {
    if (null != data && !data.isEmpty()) {
      List<String> params = new LinkedList<String>();
      for (Map.Entry<String, Double> dataEntry : data.entrySet()) {
        params.add(dataEntry.getKey() + "=" + dataEntry.getValue());
      }
      getParameters().put(SERIALIZED_DATA_PARAM_NAME, Joiner.on('&').join(params));
    } else {
      getParameters().remove(SERIALIZED_DATA_PARAM_NAME);
    }
    return this;
  }

  public Map<String, Double> getData(final String serializedData) {
    Map<String, Double> savingsData = new HashMap<String, Double>();
    List<String> mapEntries = Splitter.on('&').splitToList(serializedData);
    for (String mapEntry : mapEntries) {
      List<String> atoms = Splitter.on('=').splitToList(mapEntry);
      // Pieces that do not split into exactly two parts on '=' are skipped; a later duplicate key
      // replaces an earlier one, and a non-numeric value makes parseDouble throw
      // NumberFormatException.
      if (2 != atoms.size()) {
        continue;
      }
      savingsData.put(atoms.get(0), Double.parseDouble(atoms.get(1)));
    }
    return savingsData;
  }

  @Override
  public String getDefaultTitle() {
    return "Defect-related";
  }

  @Override
  public JFreeChart createJFreeChart() throws IOException {
    String serializedData = getParameters().get(SERIALIZED_DATA_PARAM_NAME);
    Map<String, Double> savingsData = null == serializedData ? null : getData(serializedData);
    if (null == savingsData || savingsData.isEmpty()) {
      LOG.error("chart requested with no data");
      return null;
    }

    final String oldProcessCategoryName = "Old Process";
    final String collaboratorCategoryName = "Collaborator";
    final String oldProcessCostSeriesName = "Defects Cost";
    // The trailing space makes this a separate series from the old-process one, so it gets its own
    // colour while its legend text looks the same.
    final String collaboratorCostSeriesName = "Defects Cost ";
    final String collaboratorSavingsSeriesName = "Savings";

    DefaultCategoryDataset dataset = new DefaultCategoryDataset();

    // Unboxing throws NullPointerException if this key is not in the parsed map.
    final double defectCostOld = savingsData.get("uncaughtDefectsCostPerMonth");                 // monthly
    final double defectCostCollab = 0;
    // The Collaborator cost is fixed at zero, so savings equal the old cost: an old cost of 1200
    // gives a Collaborator bar of 0 cost plus 1200 savings.
    final double defectCostSavings = defectCostOld - defectCostCollab;

    // Each category holds only its own series, so the stacked renderer draws one old-process bar
    // and one Collaborator bar stacked from cost and savings.
    dataset.addValue(defectCostOld, oldProcessCostSeriesName, oldProcessCategoryName);
    dataset.addValue(defectCostCollab, collaboratorCostSeriesName, collaboratorCategoryName);
    dataset.addValue(defectCostSavings, collaboratorSavingsSeriesName, collaboratorCategoryName);

    final JFreeChart chart = ChartFactory.createBarChart(getDefaultTitle(), "Process", "$", dataset, PlotOrientation.VERTICAL, true, false, false);
    LegendTitle legend = chart.getLegend();
    legend.setFrame(BlockBorder.NONE);
    legend.setItemLabelPadding(new RectangleInsets(2.0, 2.0, 2.0, 20.0));

    // Replaces the factory's axis so ticks are labelled as US dollars.
    NumberAxis rangeAxis = new NumberAxis();
    rangeAxis.setNumberFormatOverride(NumberFormat.getCurrencyInstance(Locale.US));
    rangeAxis.setAutoRange(true);

    CategoryPlot plot = (CategoryPlot) chart.getPlot();
    plot.setBackgroundPaint(Color.WHITE);
    plot.setRangeAxis(rangeAxis);

    // Colours follow the order in which series were added: 0 old cost, 1 Collaborator cost, 2
    // savings.
    CategoryItemRenderer r = new StackedBarRenderer();
    r.setSeriesPaint(0, Color.RED);
    r.setSeriesPaint(1, Color.BLUE);
    r.setSeriesPaint(2, Color.GREEN);
    ((StackedBarRenderer) r).setBarPainter(new StandardBarPainter());
    plot.setRenderer(r);

    return chart;
  }
}
