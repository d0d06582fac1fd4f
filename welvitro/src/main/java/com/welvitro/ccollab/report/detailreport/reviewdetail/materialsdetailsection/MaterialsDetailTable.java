/*
 * Supplies the column headers for the materials detail table. All are fixed strings except the
 * defects column, which follows the configured wording through the capitalized plural label from
 * the base class. Construction is package-private, leaving creation to the section in this
 * package.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.materialsdetailsection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportBaseTable;

public class MaterialsDetailTable extends ReviewDetailReportBaseTable {

    private static final String TITLE = "Materials Detail";
    private static final String PATH_TITLE = "Path";
    private static final String VERSION_TITLE = "Version";
    private static final String ANNOTATION_TITLE = "Annotation";
    private static final String LOC_TITLE = "LOC";
    private static final String LOC_REWORKED_TITLE = "LOC Reworked";
    private static final String COMMENTS_COUNT_TITLE = "# Comments";

    MaterialsDetailTable( Engine engine ) {
        super( engine );
    }

    public String getTitle() {
        return TITLE;
    }

    public String getVersionTitle() {
        return VERSION_TITLE;
    }

    public String getPathTitle() {
        return PATH_TITLE;
    }

    public String getAnnotationTitle() {
        return ANNOTATION_TITLE;
    }

    public String getLocTitle() {
        return LOC_TITLE;
    }

    public String getLocReworkedTitle() {
        return LOC_REWORKED_TITLE;
    }

    public String getCommentsCountTitle() {
        return COMMENTS_COUNT_TITLE;
    }

    /**
     * No format string is involved: the header is the label itself, so a plural label of "defects"
     * gives "Defects".
     */
    public String getDefectsTitle() {
        return capitalizedDefectLabelPlural;
    }
}
