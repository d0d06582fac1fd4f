/*
 * Supplies the fixed CSS class and the row titles for a table of defect counts, building each
 * title by filling a constant pattern with one of the defect labels inherited from
 * ReviewDetailReportBaseTable. Apart from reading those inherited labels every getter is
 * stateless, so callers may ask for titles in any order.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.overviewsection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportBaseTable;

public class DefectInformationTable extends ReviewDetailReportBaseTable {

    /**
     * Returned by getCssClassName in place of whatever class name the base table supplies.
     */
    private static final String CSS_CLASS_NAME = "DetailReportOverviewChild";

    private static final String TITLE_FORMAT = "%s Information";
    private static final String DEFECTS_COUNT_TITLE_FORMAT = "Number of %s";
    private static final String OPENED_DEFECTS_COUNT_TITLE_FORMAT = "Number of Open %s";
    private static final String FIXED_DEFECTS_COUNT_TITLE_FORMAT = "Number of Fixed %s";
    private static final String TRACKED_EXTERNALLY_DEFECTS_COUNT_TITLE_FORMAT = "Number of Tracked Externally %s";
    private static final String COMMENTS_COUNT_TITLE_FORMAT = "Number of Comments";

    DefectInformationTable(Engine engine) {
        super(engine);
    }

    public String getTitle() {
        // Uses the singular label, so this heading names one defect kind, while the count titles
        // below all use the plural label.
        return String.format(TITLE_FORMAT, capitalizedDefectLabelSingular);
    }

    @Override
    public String getCssClassName() {
        return CSS_CLASS_NAME;
    }

    public String getDefectsCountTitle() {
        return String.format(DEFECTS_COUNT_TITLE_FORMAT, capitalizedDefectLabelPlural);
    }

    public String getOpenedDefectsCountTitle() {
        return String.format(OPENED_DEFECTS_COUNT_TITLE_FORMAT, capitalizedDefectLabelPlural);
    }

    public String getFixedDefectsCountTitle() {
        return String.format(FIXED_DEFECTS_COUNT_TITLE_FORMAT, capitalizedDefectLabelPlural);
    }

    public String getTrackedExternallyDefectsCountTitle() {
        return String.format(TRACKED_EXTERNALLY_DEFECTS_COUNT_TITLE_FORMAT, capitalizedDefectLabelPlural);
    }

    public String getCommentsCountTitle() {
        // Has no placeholder, so unlike the other titles it never changes with the defect label.
        return COMMENTS_COUNT_TITLE_FORMAT;
    }

}
