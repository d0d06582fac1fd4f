/*
 * Wraps a single defect density table, built from the inherited engine during construction, after
 * super has set engine, so the getter returns a ready table.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.materialssummarysection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailSectionBase;

public class MaterialsSummarySection extends ReviewDetailSectionBase {

    private DefectDensityTable defectDensityTable;

    public MaterialsSummarySection( Engine engine ) {
        super( engine );
        initializeTables();
    }

    public DefectDensityTable getDefectDensityTable() {
        return defectDensityTable;
    }

    private void initializeTables() {
        defectDensityTable = new DefectDensityTable( engine );
    }
}
