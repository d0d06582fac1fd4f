/*
 * Reads the defect labels from the engine's system globals once, at construction, and keeps a
 * capitalized singular, a capitalized plural and the raw plural for subclasses to build headers
 * and cell text. getCssClassName gives a default style class that subclasses may override.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;

import org.apache.commons.lang.WordUtils;

public class ReviewDetailReportBaseTable {

    private static final String DEFAULT_CSS_CLASS_NAME = "FillContainer";

    protected final String capitalizedDefectLabelSingular;
    protected final String capitalizedDefectLabelPlural;
    protected final String defectsLabelPlural;

    protected ReviewDetailReportBaseTable( Engine engine ) {
        SystemGlobals systemGlobals = engine.getSystemGlobals();
        String defectLabelSingular = systemGlobals.getDefectLabelSingular();
        // WordUtils.capitalize uppercases the first letter of each whitespace-separated word, so
        // "code issue" becomes "Code Issue".
        capitalizedDefectLabelSingular = WordUtils.capitalize( defectLabelSingular );
        defectsLabelPlural = systemGlobals.getDefectsLabelPlural();
        capitalizedDefectLabelPlural = WordUtils.capitalize( defectsLabelPlural );
    }

    public String getCssClassName() {
        return DEFAULT_CSS_CLASS_NAME;
    }
}
