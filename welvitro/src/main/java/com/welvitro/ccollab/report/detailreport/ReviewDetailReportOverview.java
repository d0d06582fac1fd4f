/*
 * Builds the overview part of a review detail report: three side-by-side child tables for base
 * information, defect counts and time information, followed by a table of user-defined custom
 * fields when any field is set. initialize must run first; it stores the current user, whose time
 * zone formats the dates, and fetches the OverviewSection that supplies the defect table's title,
 * CSS class and row titles. print renders HTML, while printToBirt stores the same DataTables in a
 * map under fixed keys. The system collect-metrics setting decides whether the person-time rows
 * appear. Both output paths put the statistics before the custom fields.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportSectionManager;
import com.welvitro.ccollab.report.detailreport.reviewdetail.overviewsection.DefectInformationTable;
import com.welvitro.ccollab.report.detailreport.reviewdetail.overviewsection.OverviewSection;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.html.table.MetaDataTableGenerator;
import com.welvitro.metadata.DataTypeDateTime;
import com.welvitro.metadata.DataTypeDuration;
import com.welvitro.metadata.DataTypeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents Overview section of Review Detail Report
 */
public class ReviewDetailReportOverview extends ReviewDetailReportSection {
    /**
     * Set in initialize; supplies the DefectInformationTable used for the defect counts table.
     */
    private OverviewSection overviewSection;
    /**
     * Its time zone drives the date rendering in the time table; it is null before initialize.
     */
    private User currentUser;
    /**
     * Only the time table uses this constant; the base information table passes the same literal
     * directly.
     */
    private static final String CHILD_DATA_TABLE_CSS_CLASS =   "DetailReportOverviewChild";

    /**
     * Two columns, label and value. Status is the review phase passed through
     * DataModelUtils.getCustomName with the engine, not the raw phase object.
     */
    private DataTable generateBaseInformationTable() {
        DataTable baseInformationTable = ReviewDetailReportUtils.createTable("Base Information", "DetailReportOverviewChild", false, 2, isPrintable);
        baseInformationTable.addRow("ID", review.getId());
        baseInformationTable.addRow("Status", DataModelUtils.getCustomName(review.getPhase(), engine));
        baseInformationTable.addRow("Title", review.getTitle());
        baseInformationTable.addRow("Creator", review.getCreator().getDisplayName());
        return baseInformationTable;
    }

    private String createBaseInformation(Browser browser) {
        DataTable baseInformationDataTable = generateBaseInformationTable();
        return ReviewDetailReportUtils.getTableView(baseInformationDataTable, browser, engine);
    }

    /**
     * Dates are formatted in the current user's time zone, and durations are millisecond values
     * rendered by the shared DataTypeUtils.dataTypeDuration formatter. With showMetrics false the
     * table has three rows (created, finished, wall-clock); with true it has five, with person
     * time before wall-clock and reviewer time after it.
     */
    private DataTable generateTimeInformationTable(boolean showMetrics) {
        DataTable timeInformationDataTable = ReviewDetailReportUtils.createTable("Time Information", CHILD_DATA_TABLE_CSS_CLASS, false, 2, isPrintable);
        DataTypeDateTime dataTypeDateTime = new DataTypeDateTime(currentUser.getTimeZone());

        timeInformationDataTable.addRow("Created On", dataTypeDateTime.getAsText(review.getCreationDate()));
        // "Finished On" is the summary's last activity date, so it shows the most recent activity.
        timeInformationDataTable.addRow("Finished On", dataTypeDateTime.getAsText(summary.getLastActivityDate()));
        DataTypeDuration dataTypeDuration = DataTypeUtils.dataTypeDuration;
        if (showMetrics) {
            timeInformationDataTable.addRow("Total Person Time", dataTypeDuration.getAsText(summary.getTotalActivityMs()));
        }
        timeInformationDataTable.addRow("Wall-Clock Time", dataTypeDuration.getAsText(summary.getWallClockDurationMs()));
        if (showMetrics) {
            timeInformationDataTable.addRow("Total Reviewer Time", dataTypeDuration.getAsText(summary.getReviewerActivityMs()));
        }
        return timeInformationDataTable;
    }

    private String createTimeInformation(Browser browser, boolean showMetrics) {
        DataTable timeInformationDataTable = generateTimeInformationTable(showMetrics);
        return ReviewDetailReportUtils.getTableView(timeInformationDataTable, browser, engine);
    }

    /**
     * The helper receives the summary's defects first, and then the total, opened, fixed and
     * tracked-externally counts are read from it. The comment count comes straight from the
     * summary, which gives five rows in all.
     */
    private DataTable generateCommonDefectInformationTable() {
        DefectInformationTable defectInformationTable = overviewSection.getDefectInformationTable();
        DataTable commonDefectTable = ReviewDetailReportUtils.createTable(defectInformationTable.getTitle(),
                defectInformationTable.getCssClassName(),  false, 2, isPrintable);
        DefectEnumeratorHelper defectEnumeratorHelper = new DefectEnumeratorHelper();
        defectEnumeratorHelper.initialize(summary.getDefects());
        int defectsCount = defectEnumeratorHelper.getTotalCount();
        commonDefectTable.addRow(defectInformationTable.getDefectsCountTitle(), defectsCount);
        int openedDefectsCount = defectEnumeratorHelper.getOpenedCount();
        commonDefectTable.addRow(defectInformationTable.getOpenedDefectsCountTitle(), openedDefectsCount);
        int fixedDefectsCount = defectEnumeratorHelper.getFixedCount();
        commonDefectTable.addRow(defectInformationTable.getFixedDefectsCountTitle(), fixedDefectsCount);
        int trackedExternallyDefectsCount = defectEnumeratorHelper.getTrackedExternallyCount();
        commonDefectTable.addRow(defectInformationTable.getTrackedExternallyDefectsCountTitle(), trackedExternallyDefectsCount);
        int commentsCount = summary.getNumComments();
        commonDefectTable.addRow(defectInformationTable.getCommentsCountTitle(), commentsCount);
        return commonDefectTable;
    }

    private String createCommonDefectInformation(Browser browser) {
        DataTable commonDefectTable = generateCommonDefectInformationTable();
        return ReviewDetailReportUtils.getTableView(commonDefectTable, browser, engine);
    }

    /**
     * Renders the HTML variant: each child table becomes markup wrapped in a div, the three divs
     * fill one row of a three-column grid in the order base, defects, time, and the rendered grid
     * becomes the single raw row of a one-column outer table.
     */
    private void printOverviewStatistics(HtmlWriter htmlWriter) throws IOException {
        DataTable materialsSummaryTable = ReviewDetailReportUtils.createTable("Overview", "DetailReportMaterialSummary", false, 1, isPrintable);
        boolean showMetrics = engine.getSystemGlobals().getCollectMetrics();
        DataTable tempTable = ReviewDetailReportUtils.createTable("", "FillContainerEx", false, 3, isPrintable);

        DataTable.RawRow commonBaseData = new DataTable.RawRow(ReviewDetailReportUtils.wrapDataIntoBeautyDiv(createBaseInformation(htmlWriter.getBrowser())));
        DataTable.RawRow commonDefectsData = new DataTable.RawRow(ReviewDetailReportUtils.wrapDataIntoBeautyDiv(createCommonDefectInformation(htmlWriter.getBrowser())));
        DataTable.RawRow commonTimeData = new DataTable.RawRow(ReviewDetailReportUtils.wrapDataIntoBeautyDiv(createTimeInformation(htmlWriter.getBrowser(), showMetrics)));
        tempTable.addRow(commonBaseData, commonDefectsData, commonTimeData);

        materialsSummaryTable.addRow(new DataTable.RawRow(ReviewDetailReportUtils.getTableView(tempTable, htmlWriter.getBrowser(), engine)));
        materialsSummaryTable.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator());
    }

    /**
     * Stores the three unrendered tables instead of HTML. All three keys are written on every
     * call, and the collect-metrics setting only changes the rows inside the time table.
     */
    private void printOverviewStatistics(Map<String, Object> map) {
        boolean showMetrics = engine.getSystemGlobals().getCollectMetrics();
        map.put("baseInformDataTable", generateBaseInformationTable());
        map.put("defectInformDataTable", generateCommonDefectInformationTable());
        map.put("timeInformDataTable", generateTimeInformationTable(showMetrics));
    }

    /**
     * Returns true as soon as any field's title reports as set on the object. A null field list,
     * an empty one or one with no set field gives false.
     */
    private boolean containsSettingValue(MetaDataObject metaDataObject) {
        List<MetaDataDescription> metaDataDescriptionList = metaDataObject.getFields();
        if (metaDataDescriptionList != null) {
            for (MetaDataDescription dataDescription : metaDataDescriptionList) {
                if (metaDataObject.isSet(dataDescription.getTitle())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When no field is set, the table is returned with no title, columns or rows, and the callers
     * test its row count. Otherwise the generator adds one column per metadata field and collects
     * their values into the list, which becomes a single row; the capacity of 50 is only an
     * initial size. Every header column is then given 20% width and left alignment.
     */
    private DataTable generateOverviewUserDefinedFieldsTable() {
        DataTable userDefinedFieldsDataTable = new DataTable();
        userDefinedFieldsDataTable.setCssClass("FillContainer wrappableText");
        ArrayList<Object> data = new ArrayList<Object>(50);
        MetaDataObject metaDataObject = review.getUserDefinedFields();
        // Returns before the generator runs, so an unset object leaves the table empty.
        if (!containsSettingValue(metaDataObject)) {
            return userDefinedFieldsDataTable;
        }
        MetaDataTableGenerator tableGen = new MetaDataTableGenerator(userDefinedFieldsDataTable);
        tableGen.addMetaDataColumns(metaDataObject);
        tableGen.addMetaDataValues(metaDataObject, data, "", "");
        userDefinedFieldsDataTable.setTitle("User Defined Custom Fields");
        userDefinedFieldsDataTable.addRow(data.toArray());
        List<IDataColumn> headerColumns = userDefinedFieldsDataTable.getColumns();
        for (IDataColumn dataColumn : headerColumns) {
            dataColumn.setCssStyle("width: 20%; text-align: left;");
        }
        return userDefinedFieldsDataTable;
    }

    private void printOverviewUserDefinedFields(HtmlWriter htmlWriter) throws IOException {
        DataTable baseInformationDataTable = generateOverviewUserDefinedFieldsTable();
        // Prints only when a row exists, so a review with no set custom fields adds no markup
        // here.
        if (baseInformationDataTable.getRows().size() > 0) {
            baseInformationDataTable.printSideways(htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), 1);
        }
    }

    private void printOverviewUserDefinedFields(Map<String, Object> map) {
        DataTable baseInformationDataTable = generateOverviewUserDefinedFieldsTable();
        if (baseInformationDataTable.getRows().size() > 0) {
            // The key is absent from the map when no custom field is set, unlike the three
            // overview keys.
            map.put("userFieldsDataTable", baseInformationDataTable);
        }
    }

    /**
     * Must run before print or printToBirt. The time table reads the current user, and the defect
     * table reads the overview section obtained here.
     */
    public void initialize(Engine engine, Review review, ReviewSummary summary, User currentUser, boolean isPrintable) {
        super.initialize(engine, review, summary, isPrintable);
        this.currentUser = currentUser;
        ReviewDetailReportSectionManager reviewDetailReportSectionManager = getReviewDetailReportSectionManager();
        overviewSection = reviewDetailReportSectionManager.getOverviewSection();
    }

    @Override
    public void print(HtmlWriter htmlWriter) throws IOException {
        // The statistics grid is written before the custom fields table.
        printOverviewStatistics(htmlWriter);
        printOverviewUserDefinedFields(htmlWriter);
    }

    @Override
    public void printToBirt(Map<String, Object> map) throws IOException {
        printOverviewStatistics(map);
        printOverviewUserDefinedFields(map);
    }
}
