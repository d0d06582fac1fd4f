/*
 * Gives application-state charts their rows: the state log read through the engine's stored
 * procedures, starting from the chart's start date parameter.
 */
package com.welvitro.ccollab.report.chart;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.streams.ITypedInputStream;

public abstract class AbstractAppStateChart extends AbstractDateBasedChart {
  protected ITypedInputStream<ICollaboratorStoredProcedures.ApplicationStateLogEntry> getResultStream() {
    return getEngine().getImplData().getStoredProcedures().queryReportApplicationStateLog(getStartDate(), null);
  }
}
