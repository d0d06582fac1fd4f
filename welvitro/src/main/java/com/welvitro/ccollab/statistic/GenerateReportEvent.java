/*
 * Statistics event for report generation, carrying a report view, type and name as annotated
 * properties. Static helpers map the ReportView and ReportType enums to and from the lowercase
 * strings used as property values. The class also builds a JavaScript snippet that records an
 * exported link report through mixpanel in the browser, and hands out the initialize script from
 * MixPanelStatisticCollectionSystemHelper.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

import org.owasp.esapi.ESAPI;

public class GenerateReportEvent
        extends CollaboratorEvent {

    private static final String EVENT_NAME = "Generate Report";
    private static final String REPORT_VIEW_NAME = "Report View";
    private static final String REPORT_TYPE_NAME = "Report Type";
    private static final String REPORT_NAME_NAME = "Report Name";

    private static final String REPORT_VIEW_WEB = "web";
    public static final String REPORT_VIEW_EXPORTED = "exported";

    private static final String REPORT_TYPE_HTML = "html";
    private static final String REPORT_TYPE_PDF = "pdf";
    private static final String REPORT_TYPE_CSV = "csv";
    private static final String REPORT_TYPE_XLS = "xls";
    private static final String REPORT_TYPE_SQL = "sql";
    private static final String REPORT_TYPE_LINK = "link";

    public static final String REVIEW_DETAIL_REPORT_NAME = "Review Detail Report";
    public static final String LIST_REPORT_TEMPLATE_NAME = "List Reports: %s";

    /**
     * Constant names match the lowercase strings returned by the name helpers below.
     */
    public enum ReportView {web, exported}

    public enum ReportType {unknown, html, pdf, csv, xls, sql, link, docx}

    /**
     * Unlike AddMaterialsEvent, these fields stay null until their setters run.
     */
    private String reportView;
    private String reportType;
    private String reportName;

    @Override
    public String getName() {
        return EVENT_NAME;
    }

    @StatisticCollectionSystemEventProperty(name = REPORT_VIEW_NAME)
    public String getReportView() {
        return reportView;
    }

    public void setReportView(String reportView) {
        this.reportView = reportView;
    }

    @StatisticCollectionSystemEventProperty(name = REPORT_TYPE_NAME)
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    @StatisticCollectionSystemEventProperty(name = REPORT_NAME_NAME)
    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }


    public static String getReportViewName(ReportView reportView) {
        // A null argument throws NullPointerException at the switch; both constants have a case,
        // so the final return is reached only for a constant without one.
        switch (reportView) {
            case web:
                return REPORT_VIEW_WEB;
            case exported:
                return REPORT_VIEW_EXPORTED;
        }

        return "";
    }

    public static String getReportTypeName(ReportType reportType) {
        // unknown and docx have no case and yield ""; a null argument throws NullPointerException
        // at the switch.
        switch (reportType) {
            case html:
                return REPORT_TYPE_HTML;
            case pdf:
                return REPORT_TYPE_PDF;
            case csv:
                return REPORT_TYPE_CSV;
            case xls:
                return REPORT_TYPE_XLS;
            case sql:
                return REPORT_TYPE_SQL;
            case link:
                return REPORT_TYPE_LINK;
        }

        return "";
    }

    public static ReportType getReportType(String typeString) {
        // Case-insensitive and limited to four types: "PDF" gives pdf, while "sql", "link", "docx"
        // or null all give unknown, so this does not undo getReportTypeName for every type.
        if (REPORT_TYPE_HTML.equalsIgnoreCase(typeString)) {
            return ReportType.html;
        }
        else if (REPORT_TYPE_PDF.equalsIgnoreCase(typeString)) {
            return ReportType.pdf;
        }
        else if (REPORT_TYPE_CSV.equalsIgnoreCase(typeString)) {
            return ReportType.csv;
        }
        else if (REPORT_TYPE_XLS.equalsIgnoreCase(typeString)) {
            return ReportType.xls;
        }

        return ReportType.unknown;
    }

    public static String getJavaScriptFunctionNotificator(String productVersion, String reportName) {

        // Yields a JavaScript function expression. When called, it does nothing unless a global
        // mixpanel object is defined; otherwise it tracks a Generate Report event with the view
        // fixed to exported and the type fixed to link.
        String FUNCTION_TEMPLATE =
                "function() { " +
                "if (typeof mixpanel != 'undefined') { " +
                "mixpanel.track('%s', { '%s': '%s',  '%s' : '%s', '%s' : '%s', '%s' : '%s' }); " +
                "} " +
                "}";

        // reportName is escaped with ESAPI's JavaScript encoder so that quotes in it stay inside
        // the surrounding '...' literal.
        return String.format(
                        FUNCTION_TEMPLATE,

                        GenerateReportEvent.EVENT_NAME,
                        "Product Version", productVersion,
                        GenerateReportEvent.REPORT_VIEW_NAME, GenerateReportEvent.REPORT_VIEW_EXPORTED,
                        GenerateReportEvent.REPORT_TYPE_NAME, GenerateReportEvent.REPORT_TYPE_LINK,
                        GenerateReportEvent.REPORT_NAME_NAME, ESAPI.encoder().encodeForJavaScript(reportName)
                );
    }

    public static String getInitializeScript() {
        return MixPanelStatisticCollectionSystemHelper.getInitializeScript();
    }
}
