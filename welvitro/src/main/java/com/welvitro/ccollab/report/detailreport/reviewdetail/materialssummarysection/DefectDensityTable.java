/*
 * Produces the headers and cell text for the defect density table in the materials summary
 * section. Every title inserts the capitalized singular defect label into a format for one
 * material kind (uploaded or reworked code, documents, images, URLs, binary files). Every value
 * method formats a number through ReviewDetailReportUtils.formatDouble and joins it with the raw
 * plural label and that kind's unit. It overrides the base CSS class with its own.
 */
package com.welvitro.ccollab.report.detailreport.reviewdetail.materialssummarysection;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportUtils;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportBaseTable;

public class DefectDensityTable extends ReviewDetailReportBaseTable {

    private static final String CSS_CLASS_NAME = "DetailReportMaterialSummaryChild";
    private static final String TITLE_FORMAT = "%s Density";

    /**
     * Uploaded and reworked code share one value method and one unit, so only their titles differ.
     */
    private static final String UPLOADED_CODE_TITLE_FORMAT = "Code %s Density (Uploaded)";
    private static final String REWORKED_CODE_TITLE_FORMAT = "Code %s Density (Reworked)";
    private static final String CODE_UNIT_MEASUREMENT_NAME = "kLOC";

    private static final String DOCUMENT_TITLE_FORMAT = "Document %s Density";
    private static final String DOCUMENT_UNIT_MEASUREMENT_NAME = "page";

    private static final String IMAGE_TITLE_FORMAT = "Image %s Density";
    private static final String IMAGE_UNIT_MEASUREMENT_NAME = "image";

    private static final String URL_TITLE_FORMAT = "URL %s Density";
    private static final String URL_UNIT_MEASUREMENT_NAME = "URL";

    private static final String BINARY_FILE_TITLE_FORMAT = "Binary File %s Density";
    private static final String BINARY_FILE_UNIT_MEASUREMENT_NAME = "file";

    /**
     * Filled as number, plural label, unit: if formatDouble yields "2.5", with label "defects" and
     * unit "kLOC" the result is "2.5 defects/kLOC".
     */
    private static final String DENSITY_VALUE_FORMAT = "%s %s/%s";

    DefectDensityTable( Engine engine ) {
        super( engine );
    }

    public String getTitle() {
        return String.format( TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    /**
     * Replaces the base default so this table gets its own style class.
     */
    @Override
    public String getCssClassName() {
        return CSS_CLASS_NAME;
    }

    /**
     * The only code value method, with no uploaded or reworked split; it does no division, so the
     * caller passes a density that is already computed.
     */
    public String getCodeValue( double value ) {
        String valueString = ReviewDetailReportUtils.formatDouble( value );
        // Uses the raw plural label rather than the capitalized form, so the text keeps the
        // configured case, as in "defects/kLOC".
        return String.format( DENSITY_VALUE_FORMAT, valueString, defectsLabelPlural, getCodeUnitMeasurementName() );
    }

    public String getUploadedCodeTitle() {
        return String.format( UPLOADED_CODE_TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getReworkedCodeTitle() {
        return String.format( REWORKED_CODE_TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getDocumentTitle() {
        return String.format( DOCUMENT_TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getImageTitle() {
        return String.format( IMAGE_TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getUrlTitle() {
        return String.format( URL_TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getBinaryFileTitle() {
        return String.format( BINARY_FILE_TITLE_FORMAT, capitalizedDefectLabelSingular );
    }

    public String getDocumentValue( double value ) {
        String valueString = ReviewDetailReportUtils.formatDouble( value );
        return String.format( DENSITY_VALUE_FORMAT, valueString, defectsLabelPlural, getDocumentUnitMeasurementName() );
    }

    public String getImageValue( double value ) {
        String valueString = ReviewDetailReportUtils.formatDouble( value );
        return String.format( DENSITY_VALUE_FORMAT, valueString, defectsLabelPlural, getImageUnitMeasurementName() );
    }

    public String getUrlValue( double value ) {
        String valueString = ReviewDetailReportUtils.formatDouble( value );
        return String.format( DENSITY_VALUE_FORMAT, valueString, defectsLabelPlural, getUrlUnitMeasurementName() );
    }

    public String getBinaryFileValue( double value ) {
        String valueString = ReviewDetailReportUtils.formatDouble( value );
        return String.format( DENSITY_VALUE_FORMAT, valueString, defectsLabelPlural, getBinaryFileUnitMeasurementName() );
    }

    /**
     * Units are read through these private getters rather than the constants directly; changing a
     * unit string changes every value of that kind.
     */
    private String getCodeUnitMeasurementName() {
        return CODE_UNIT_MEASUREMENT_NAME;
    }

    private String getDocumentUnitMeasurementName() {
        return DOCUMENT_UNIT_MEASUREMENT_NAME;
    }

    private String getImageUnitMeasurementName() {
        return IMAGE_UNIT_MEASUREMENT_NAME;
    }

    private String getUrlUnitMeasurementName() {
        return URL_UNIT_MEASUREMENT_NAME;
    }

    private String getBinaryFileUnitMeasurementName() {
        return BINARY_FILE_UNIT_MEASUREMENT_NAME;
    }
}
