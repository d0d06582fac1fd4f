/*
 * Wraps a single defect log table, creating it from the inherited engine during construction,
 * after super has set engine, so the getter returns a built table from then on.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.defectlogsection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailSectionBase;

public class DefectLogSection extends ReviewDetailSectionBase {

    private DefectLogTable defectLogTable;

    public DefectLogSection( Engine engine ) {
        super( engine );
        initializeTables();
    }

    public DefectLogTable getDefectLogTable() {
        return defectLogTable;
    }

    private void initializeTables() {
        defectLogTable = new DefectLogTable( engine );
    }
}
