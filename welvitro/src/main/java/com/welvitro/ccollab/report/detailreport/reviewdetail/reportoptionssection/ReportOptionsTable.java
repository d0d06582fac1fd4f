/*
 * Provides the title and the two possible values of the defects section format option, filling
 * defect labels inherited from ReviewDetailReportBaseTable into fixed patterns.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.reportoptionssection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportBaseTable;

public class ReportOptionsTable extends ReviewDetailReportBaseTable {

    private static final String DEFECTS_SECTION_FORMAT_TITLE_FORMAT = "%s Section Format";
    private static final String DEFECTS_SECTION_FORMAT_ENABLED_VALUE = "Simple table";
    private static final String DEFECTS_SECTION_FORMAT_DISABLED_VALUE_FORMAT = "Hide %s section";

	ReportOptionsTable(Engine engine) {
        super(engine);
	}

    public String getDefectsSectionFormatTitle() {
        // The title takes the capitalized plural label; the disabled value below instead takes
        // defectsLabelPlural unchanged inside its sentence.
        return String.format(DEFECTS_SECTION_FORMAT_TITLE_FORMAT, capitalizedDefectLabelPlural);
    }

    public String getDefectsSectionFormatEnabledValue() {
        return DEFECTS_SECTION_FORMAT_ENABLED_VALUE;
    }

    public String getDefectsSectionFormatDisabledValue() {
        return String.format(DEFECTS_SECTION_FORMAT_DISABLED_VALUE_FORMAT, defectsLabelPlural);
    }

}
