/*
 * Builds one instance of each of the five report sections for a single engine as soon as it is
 * constructed, and exposes them through getters so callers share the same section objects. Each
 * section builds its own tables in turn, so constructing this manager reads the defect labels from
 * the engine once per table.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.defectlogsection.DefectLogSection;
import com.welvitro.ccollab.report.detailreport.reviewdetail.materialsdetailsection.MaterialsDetailSection;
import com.welvitro.ccollab.report.detailreport.reviewdetail.materialssummarysection.MaterialsSummarySection;
import com.welvitro.ccollab.report.detailreport.reviewdetail.overviewsection.OverviewSection;
import com.welvitro.ccollab.report.detailreport.reviewdetail.reportoptionssection.ReportOptionsSection;

public class ReviewDetailReportSectionManager {

    private Engine engine;
    private DefectLogSection defectLogSection;
    private ReportOptionsSection reportOptionsSection;
    private MaterialsSummarySection materialsSummarySection;
    private OverviewSection overviewSection;
    private MaterialsDetailSection materialsDetailSection;

    public ReviewDetailReportSectionManager( Engine engine ) {
        this.engine = engine;
        initializeSections();
    }

    public DefectLogSection getDefectLogSection() {
        return defectLogSection;
    }

    public ReportOptionsSection getReportOptionsSection() {
        return reportOptionsSection;
    }

    public MaterialsSummarySection getMaterialsSummarySection() {
        return materialsSummarySection;
    }

    public OverviewSection getOverviewSection() {
        return overviewSection;
    }

    public MaterialsDetailSection getMaterialsDetailSection() {
        return materialsDetailSection;
    }

    /**
     * Runs from the constructor after engine is assigned; each section reads engine in its own
     * constructor, so if this ran before that assignment every section would receive null.
     */
    private void initializeSections() {
        defectLogSection = new DefectLogSection( engine );
        reportOptionsSection = new ReportOptionsSection( engine );
        materialsSummarySection = new MaterialsSummarySection( engine );
        overviewSection = new OverviewSection( engine );
        materialsDetailSection = new MaterialsDetailSection( engine );
    }
}
