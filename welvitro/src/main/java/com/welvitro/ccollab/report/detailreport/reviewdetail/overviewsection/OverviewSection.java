/*
 * Builds the overview part of the review detail report, which holds one DefectInformationTable
 * created from the engine the section receives.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.overviewsection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailSectionBase;

public class OverviewSection extends ReviewDetailSectionBase {
    private DefectInformationTable defectInformationTable;

    public OverviewSection(Engine engine) {
        super(engine);
        // Comes after super(engine) because the table is built from the inherited engine field.
        initializeTables();
    }

    public DefectInformationTable getDefectInformationTable() {
        return defectInformationTable;
    }

    private void initializeTables() {
        defectInformationTable = new DefectInformationTable(engine);
    }
}
