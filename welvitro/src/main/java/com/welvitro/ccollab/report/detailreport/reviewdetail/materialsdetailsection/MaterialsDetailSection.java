/*
 * Wraps a single materials detail table, built from the inherited engine during construction,
 * after super has set engine, so the getter returns a ready table.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.materialsdetailsection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailSectionBase;

public class MaterialsDetailSection extends ReviewDetailSectionBase {

    private MaterialsDetailTable materialsDetailTable;

    public MaterialsDetailSection( Engine engine ) {
        super( engine );
        initializeTables();
    }

    public MaterialsDetailTable getMaterialsDetailTable() {
        return materialsDetailTable;
    }

    private void initializeTables() {
        materialsDetailTable = new MaterialsDetailTable( engine );
    }
}
