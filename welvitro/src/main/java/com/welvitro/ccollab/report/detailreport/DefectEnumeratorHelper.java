/*
 * Counts a list of defects by state: total, fixed, open and tracked externally. initialize resets
 * every count before counting, so one helper can be reused, and a null list leaves all counts at
 * zero.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.datamodel.Defect;

import java.util.List;

public class DefectEnumeratorHelper {
  private int totalCount;
  private int fixedCount;
  private int openedCount;
  private int trackedExternallyCount;

  private void clear() {
    totalCount = 0;
    fixedCount = 0;
    openedCount = 0;
    trackedExternallyCount = 0;
  }

  public void DefectEnumeratorHelper() {
    clear();
  }

  public void initialize(List<Defect> defects) {
    clear();
    if (defects == null) {
      return;
    }
    // The total covers every defect, so a state other than the three counted below adds only to
    // the total.
    totalCount = defects.size();
    for (Defect defect : defects) {
      switch (defect.getState()) {
        case FIXED:
          fixedCount++;
          break;

        case OPEN:
          openedCount++;
          break;

        case EXTERNAL:
          trackedExternallyCount++;
          break;
      }
    }
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int getFixedCount() {
    return fixedCount;
  }

  public int getOpenedCount() {
    return openedCount;
  }

  public int getTrackedExternallyCount() {
    return trackedExternallyCount;
  }
}
