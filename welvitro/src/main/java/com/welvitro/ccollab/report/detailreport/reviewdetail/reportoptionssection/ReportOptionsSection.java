/*
 * Wraps a single ReportOptionsTable, created once in the constructor from the section's engine and
 * handed out through a getter.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.reportoptionssection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailSectionBase;

public class ReportOptionsSection extends ReviewDetailSectionBase {

    private ReportOptionsTable reportOptionsTable;

    public ReportOptionsSection(Engine engine) {
        super(engine);
        // Runs after super(engine) because the table is built from the inherited engine field.
        initializeTables();
    }

    public ReportOptionsTable getReportOptionsTable() {
        return reportOptionsTable;
    }

    private void initializeTables() {
        reportOptionsTable = new ReportOptionsTable(engine);
    }
}
