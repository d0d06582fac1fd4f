/*
 * Supplies the column headers for the defect log table. Most are fixed strings, while the title
 * and state headers insert the capitalized singular defect label read once in the base
 * constructor. The constructor is package-private, so instances come from the section in this
 * package.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.defectlogsection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportBaseTable;

public class DefectLogTable extends ReviewDetailReportBaseTable {

    private static final String TITLE_FORMAT = "%s Log";
    private static final String ID_TITLE = "ID";
    private static final String CREATOR_TITLE = "Creator";
    private static final String FILE_TITLE = "File";
    private static final String LOCATION_TITLE = "Location";
    private static final String ORIGIN_TITLE = "Origin";
    private static final String DEFECT_STATE_TITLE_FORMAT = "%s State";
    private static final String TEXT_TITLE = "Text";

    private static final String OVERALL_VALUE = "[Overall]";

    DefectLogTable( Engine engine ) {
        super( engine );
    }

    /**
     * With a singular label of "defect" this returns "Defect Log".
     */
    public String getTitle() {
        return String.format( TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getIdTitle() {
        return ID_TITLE;
    }

    public String getCreatorTitle() {
        return CREATOR_TITLE;
    }

    public String getFileTitle() {
        return FILE_TITLE;
    }

    public String getLocationTitle() {
        return LOCATION_TITLE;
    }

    public String getOriginTitle() {
        return ORIGIN_TITLE;
    }

    /**
     * Uses the same label as the title, so "defect" gives "Defect State".
     */
    public String getDefectStateTitle() {
        return String.format( DEFECT_STATE_TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getTextTitle() {
        return TEXT_TITLE;
    }

    public String getOverallValue() {
        return OVERALL_VALUE;
    }
}
