/*
 * Builds the materials summary part of a review detail report, either as HTML or as tables placed
 * in a map for printToBirt. initialize must run first: it passes the shared report state to the
 * base section, stores the full-report flag, and fetches the MaterialsSummarySection whose
 * DefectDensityTable supplies titles and value formatting. print renders each child table to
 * markup and lays the results out side by side in a nested grid inside a one-column outer table,
 * while printToBirt stores the unrendered tables under fixed keys. Count and LOC tables are built
 * on every call, but inspection rates and defect density appear only when full reports are allowed
 * and the system collects metrics. Document and URL rows depend on product feature flags.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportSectionManager;
import com.welvitro.ccollab.report.detailreport.reviewdetail.materialssummarysection.DefectDensityTable;
import com.welvitro.ccollab.report.detailreport.reviewdetail.materialssummarysection.MaterialsSummarySection;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataTable;

import java.io.IOException;
import java.util.Map;

/**
 * Represents Materials Summary section of Review Detail Report
 */
public class ReviewDetailReportMaterialsSummary extends ReviewDetailReportSection {
    /**
     * Set only by initialize; it is ANDed with the collect-metrics setting, so either one being
     * false hides the inspection rate and defect density tables.
     */
    private boolean allowFullReports;
    /**
     * Fetched from the section manager in initialize; it stays null before that, so
     * createDefectDensityTable would throw a NullPointerException if it ran first.
     */
    private MaterialsSummarySection materialsSummarySection;

    /**
     * Each row holds a label, the count of current versions and the count of all versions in the
     * review, which matches the three columns. Because the document and URL rows depend on feature
     * flags, the table has four to six rows.
     */
    private DataTable createCountStatisticsTable() {
        DataTable countStatisticsDataTable = ReviewDetailReportUtils.createTable("Count Statistics", "DetailReportMaterialSummaryChild", false, 3, isPrintable);
        countStatisticsDataTable.addRow("Total Files", summary.getNumCurrentVersions(), summary.getNumTotalVersions());
        countStatisticsDataTable.addRow("Code Files", summary.getNumCurrentCodeVersions(), summary.getNumCodeVersions());
        if (Product.getFeatures().supportsDocumentReview()) {
            countStatisticsDataTable.addRow("Num Documents", summary.getNumCurrentDocumentVersions(),  summary.getNumDocumentVersions());
        }
        countStatisticsDataTable.addRow("Images", summary.getNumCurrentImageVersions(), summary.getNumImageVersions());
        if (Product.getFeatures().supportsAttachUrl()) {
            countStatisticsDataTable.addRow("URLs", summary.getNumCurrentUrlVersions(), summary.getNumUrlVersions());
        }
        countStatisticsDataTable.addRow("Other Binaries" , summary.getNumCurrentBinaryVersions(), summary.getNumBinaryVersions());
        return countStatisticsDataTable;
    }

    /**
     * Every value row after the changelist count asks the summary twice. The first value column gets
     * the negation of allFiles and the second gets allFiles itself, so the two columns always show
     * opposite scopes; the changelist count shows the current changelists, then all of the review's.
     */
    private DataTable createLOCStatisticsTable(boolean allFiles) {
        DataTable locStatisticsDataTable = ReviewDetailReportUtils.createTable("LOC Metrics", "DetailReportMaterialSummaryChild", false, 3, isPrintable);
        locStatisticsDataTable.addRow("Num Changelists", summary.getNumCurrentChangelists(), review.getChangelists().size());
        locStatisticsDataTable.addRow("LOC (Uploaded)", summary.getLocTotal(!allFiles), summary.getLocTotal(allFiles));
        locStatisticsDataTable.addRow("LOC (Reworked)", summary.getLocChanged(!allFiles), summary.getLocChanged(allFiles));
        if (Product.getFeatures().supportsDocumentReview()) {
            locStatisticsDataTable.addRow("Document Pages", summary.getPages(!allFiles), summary.getPages(allFiles));
        }
        return locStatisticsDataTable;
    }

    /**
     * Formats a whole-number rate with a unit suffix; for example, if formatLong renders 120 as
     * "120", the result is "120 LOC/hr".
     */
    private String getInspectionRatesValue(long value, String type) {
        final String statValue = ReviewDetailReportUtils.formatLong(value);
        return String.format("%s %s/hr", statValue, type);
    }

    /**
     * Does the same for fractional rates through formatDouble. The return type of each summary
     * getter decides which overload Java picks.
     */
    private String getInspectionRatesValue(double value, String type) {
        final String statValue = ReviewDetailReportUtils.formatDouble(value);
        return String.format("%s %s/hr", statValue, type);
    }

    /**
     * Every rate row asks the summary twice, with !allFiles for the first value column and
     * allFiles for the second, in the same way as the LOC table. The rows follow the same feature
     * gating as the count table, so documents and URLs appear only when those features are
     * supported.
     */
    private DataTable createInspectionRatesTable(boolean allFiles) {
        DataTable inspectionRatesDataTable = ReviewDetailReportUtils.createTable("Inspection Rates", "DetailReportMaterialSummaryChild", false, 3, isPrintable);
        String value1 = getInspectionRatesValue(summary.getLocTotalPerManHour(!allFiles), "LOC");
        String value2 = getInspectionRatesValue(summary.getLocTotalPerManHour(allFiles), "LOC");
        inspectionRatesDataTable.addRow("Inspection Rate (Uploaded)", value1, value2);
        value1 = getInspectionRatesValue(summary.getLocChangedPerManHour(!allFiles), "LOC");
        value2 = getInspectionRatesValue(summary.getLocChangedPerManHour(allFiles), "LOC");
        inspectionRatesDataTable.addRow("Inspection Rate (Reworked)", value1, value2);
        if (Product.getFeatures().supportsDocumentReview()) {
            value1 = getInspectionRatesValue(summary.getPagesPerManHour(!allFiles), "pages");
            value2 = getInspectionRatesValue(summary.getPagesPerManHour(allFiles), "pages");
            inspectionRatesDataTable.addRow("Document Inspection Rate", value1, value2);
        }
        value1 = getInspectionRatesValue(summary.getImagesPerManHour(!allFiles), "images");
        value2 = getInspectionRatesValue(summary.getImagesPerManHour(allFiles), "images");
        inspectionRatesDataTable.addRow("Image Inspection Rate", value1, value2);
        if (Product.getFeatures().supportsAttachUrl()) {
            value1 = getInspectionRatesValue(summary.getUrlsPerManHour(!allFiles), "urls");
            value2 = getInspectionRatesValue(summary.getUrlsPerManHour(allFiles), "urls");
            inspectionRatesDataTable.addRow("URL Inspection Rate", value1, value2);
        }
        value1 = getInspectionRatesValue(summary.getBinariesPerManHour(!allFiles), "binaries");
        value2 = getInspectionRatesValue(summary.getBinariesPerManHour(allFiles), "binaries");
        inspectionRatesDataTable.addRow("Binary Inspection Rate", value1, value2);

        return inspectionRatesDataTable;
    }

    /**
     * Takes its title, CSS class, row titles and per-kind value formatting from the section's
     * DefectDensityTable instead of literals. It only turns each raw density from the summary into
     * display text, two scopes per row.
     */
    private DataTable createDefectDensityTable(boolean allFiles) {
        DefectDensityTable defectDensityTable = materialsSummarySection.getDefectDensityTable();
        DataTable defectDensityDataTable = ReviewDetailReportUtils.createTable(defectDensityTable.getTitle(), defectDensityTable.getCssClassName(), false, 3, isPrintable);
        String value1 = defectDensityTable.getCodeValue(summary.getDefectsPerKLocTotal(!allFiles));
        String value2 = defectDensityTable.getCodeValue(summary.getDefectsPerKLocTotal(allFiles));
        defectDensityDataTable.addRow(defectDensityTable.getUploadedCodeTitle(), value1, value2);
        value1 = defectDensityTable.getCodeValue(summary.getDefectsPerKLocChanged(!allFiles));
        value2 = defectDensityTable.getCodeValue(summary.getDefectsPerKLocChanged(allFiles));
        defectDensityDataTable.addRow(defectDensityTable.getReworkedCodeTitle(), value1, value2);
        if (Product.getFeatures().supportsDocumentReview()) {
            value1 = defectDensityTable.getDocumentValue(summary.getDefectsPerDocumentPage(!allFiles));
            value2 = defectDensityTable.getDocumentValue(summary.getDefectsPerDocumentPage(allFiles));
            defectDensityDataTable.addRow(defectDensityTable.getDocumentTitle(), value1, value2);
        }
        value1 = defectDensityTable.getImageValue(summary.getDefectsPerImage(!allFiles));
        value2 = defectDensityTable.getImageValue(summary.getDefectsPerImage(allFiles));
        defectDensityDataTable.addRow(defectDensityTable.getImageTitle(), value1, value2);
        if (Product.getFeatures().supportsAttachUrl()) {
            value1 = defectDensityTable.getUrlValue(summary.getDefectsPerURL(!allFiles));
            value2 = defectDensityTable.getUrlValue(summary.getDefectsPerURL(allFiles));
            defectDensityDataTable.addRow(defectDensityTable.getUrlTitle(), value1, value2);
        }
        value1 = defectDensityTable.getBinaryFileValue(summary.getDefectsPerBinaryFile(!allFiles));
        value2 = defectDensityTable.getBinaryFileValue(summary.getDefectsPerBinaryFile(allFiles));
        defectDensityDataTable.addRow(defectDensityTable.getBinaryFileTitle(), value1, value2);
        return defectDensityDataTable;
    }

    /**
     * Builds the HTML variant. allFiles is fixed to true, so in each scoped table the first value
     * column shows the summary queried with false and the second the summary queried with true.
     * The grid's column count must equal the number of cells added: with allowFullReports true and
     * showMetrics false, showFullReport is false, and the grid has two columns and one two-cell
     * row.
     */
    private void addMaterialsMetrics(Browser browser, DataTable dataTable, boolean showMetrics) {
        final boolean allFiles = true;
        boolean showFullReport = allowFullReports && showMetrics;
        DataTable tempTable = ReviewDetailReportUtils.createTable("", "FillContainerEx", false, showFullReport ? 4 : 2, isPrintable);

        DataTable countStatisticsTable = createCountStatisticsTable();
        // Each child table is rendered to an HTML string, wrapped in a div and held in a RawRow,
        // so the grid embeds finished markup as a cell instead of nesting DataTable objects.
        String countTableString = ReviewDetailReportUtils.getTableView(countStatisticsTable, browser, engine);
        DataTable.RawRow countStatisticsData = new DataTable.RawRow(ReviewDetailReportUtils.wrapDataIntoBeautyDiv(countTableString));

        DataTable lofStatisticsTable = createLOCStatisticsTable(allFiles);
        String lofTableString = ReviewDetailReportUtils.getTableView(lofStatisticsTable, browser, engine);
        DataTable.RawRow lofStatisticsData = new DataTable.RawRow(ReviewDetailReportUtils.wrapDataIntoBeautyDiv(lofTableString));
        if (showFullReport) {
            DataTable inspectionRatesDataTable = createInspectionRatesTable(allFiles);
            String inspectionRatesTable = ReviewDetailReportUtils.getTableView(inspectionRatesDataTable, browser, engine);
            DataTable.RawRow inspectionRatesData = new DataTable.RawRow(ReviewDetailReportUtils.wrapDataIntoBeautyDiv(inspectionRatesTable));

            DataTable defectDensityDataTable = createDefectDensityTable(allFiles);
            String defectDensityTable = ReviewDetailReportUtils.getTableView(defectDensityDataTable, browser, engine);
            DataTable.RawRow defectDensityData = new DataTable.RawRow(ReviewDetailReportUtils.wrapDataIntoBeautyDiv(defectDensityTable));

            // The order of cells sets the left-to-right order: counts, LOC, inspection rates,
            // defect density.
            tempTable.addRow(countStatisticsData, lofStatisticsData, inspectionRatesData, defectDensityData);
        } else {
            tempTable.addRow(countStatisticsData, lofStatisticsData);
        }

        // The whole grid is rendered to a string and added to the caller's one-column table as a
        // single raw row.
        dataTable.addRow(new DataTable.RawRow(ReviewDetailReportUtils.getTableView(tempTable, browser, engine)));
    }

    /**
     * Builds the map variant. Nothing is rendered; the DataTable objects themselves are stored.
     * The count and LOC keys are written on every call, while the inspection and defect density
     * keys are missing from the map when showFullReport is false.
     */
    private void addMaterialsMetrics(boolean showMetrics, Map<String, Object> map) {
        final boolean allFiles = true;
        boolean showFullReport = allowFullReports && showMetrics;
        DataTable countStatisticsDataTable = createCountStatisticsTable();
        DataTable lofStatisticsDataTable = createLOCStatisticsTable(allFiles);
        map.put("countStatisticsDataTable", countStatisticsDataTable);
        map.put("lofStatisticsDataTable", lofStatisticsDataTable);
        if (showFullReport) {
            DataTable inspectionRatesDataTable = createInspectionRatesTable(allFiles);
            DataTable defectDensityDataTable = createDefectDensityTable(allFiles);
            map.put("inspectionRatesDataTable", inspectionRatesDataTable);
            map.put("defectDensityDataTable", defectDensityDataTable);
        }
    }

    /**
     * Must be called before print or printToBirt. The base class receives the engine, review,
     * summary and printable flag, and the builders here read the inherited fields of those names.
     */
    public void initialize(Engine engine, Review review, ReviewSummary summary, boolean allowFullReports, boolean isPrintable) {
        super.initialize(engine, review, summary, isPrintable);
        this.allowFullReports = allowFullReports;
        ReviewDetailReportSectionManager reviewDetailReportSectionManager = getReviewDetailReportSectionManager();
        materialsSummarySection = reviewDetailReportSectionManager.getMaterialsSummarySection();
    }

    @Override
    public void print(HtmlWriter htmlWriter) throws IOException {
        // A one-column outer table; addMaterialsMetrics gives it exactly one raw row that holds
        // the rendered grid.
        DataTable table = ReviewDetailReportUtils.createTable("Materials Summary : Versions of Each File", "DetailReportMaterialSummary", false, 1, isPrintable);
        // The collect-metrics setting is read on each print, not stored at initialize, so each
        // output reflects the setting at that moment.
        boolean showMetrics = engine.getSystemGlobals().getCollectMetrics();
        addMaterialsMetrics(htmlWriter.getBrowser(), table, showMetrics);
        table.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator());
    }

    @Override
    public void printToBirt(Map<String, Object> map) throws IOException {
        // Reads the same setting as print, so the map and the HTML output show the same set of
        // tables.
        boolean showMetrics = engine.getSystemGlobals().getCollectMetrics();
        addMaterialsMetrics(showMetrics, map);
    }
}
