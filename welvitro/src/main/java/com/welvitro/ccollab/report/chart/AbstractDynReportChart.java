/*
 * Feeds each row of a dynamic report to the subclass's visitReportRow in order, asking for up to
 * Integer.MAX_VALUE rows and closing the stream even if a visit throws.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.dynreport.AbstractDynReport;

public abstract class AbstractDynReportChart extends AbstractCollabChart {
  protected abstract AbstractDynReport getReport();

  protected abstract void visitReportRow(Object[] row);

  protected void applyReportData() {
    final AbstractDynReport report = getReport();
    IQueryResultStream iter = report.getData(getEngine(), Integer.MAX_VALUE);
    try {
      Object[] row;
      while ((row = iter.read()) != null) {
        visitReportRow(row);
      }
    } finally {
      iter.close();
    }
  }
}
