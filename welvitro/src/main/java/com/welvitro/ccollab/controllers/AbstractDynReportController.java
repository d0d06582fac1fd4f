/*
 * Builds a configurable database report page and its file exports. doInit assembles one form from
 * the subclass's columns and filters, plus sort selectors, a title, a row limit, page orientation
 * and font size. doPageLoad checks reporting access and reads the "data-format" parameter, either
 * returning an attachment controller (CSV, XLS, PDF, DOCX, printable HTML, SQL) or letting print
 * render the form and an in-page results table. getDynReport turns the form state into one cached
 * report object that print, the SQL export and computeDataTable all share. For the file exports,
 * getReportRenderTask and buildReportDesign build a BIRT design at run time around the queried
 * rows. doInit must run before print or doPageLoad, because every form input and column list is
 * created there.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.DynQueryTable;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.DynamicReportHandler;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.ReportState;
import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewRestrictAccess;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.report.BirtEngine;
import com.welvitro.ccollab.report.IReportExportFactory;
import com.welvitro.ccollab.report.ReportExportManager;
import com.welvitro.ccollab.report.ReportFactory;
import com.welvitro.ccollab.statistic.GenerateReportEvent;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemProvider;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.RedirectController;
import com.welvitro.extjs.dialog.Dialog;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputSortOrder;
import com.welvitro.html.form.InputText;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.ActionHandle;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.Action;
import org.eclipse.birt.report.model.api.elements.structures.ColumnHint;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.owasp.esapi.ESAPI;

/**
 * Base class for all dynamically-created reports
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractDynReportController extends ReviewPageController {

    /**
     * Supplies the full column set. Its order matters: doInit builds columnInclusions
     * index-parallel to this list, and isColumnVisible looks a checkbox up by the column's index
     * here.
     */
    protected abstract List<IDbColumn> getAllColumns();

    /**
     * Supplies the filters; each contributes one input to the form in doInit and is attached to
     * the report that getDynReport builds.
     */
    protected abstract List<IDbFilter> getAllFilters();

    /**
     * Factory for an empty report; getDynReport calls it once per controller and then adds the
     * chosen columns, every filter and the sort orderings.
     */
    protected abstract AbstractDynReport createDynReport();

    /**
     * Anchor written just before the results box in print; doPageLoad appends "#data" to its
     * redirect URL so the browser lands on the results.
     */
    public static final String ANCHOR_REPORT_DATA = "data";

    private static final String DEFAULT_REPORT_TITLE = "Custom Review List Report";

    /**
     * Number of sort selectors. doInit creates inputs "sort0" and "sort1", and
     * getReportDescriptionHtml reads the same number of orderings back from ReportState.
     */
    private static final int NUM_SORTABLE_COLUMNS = 2;
    private static final int DEFAULT_NUM_ROWS = 50;
    private static final int DEFAULT_FONT_SIZE = 11;
    private static final int MAX_FONT_SIZE = 50;
    /**
     * Upper bound for the on-page row limit, enforced both by the form input's range and again by
     * getMaxNumRows; exports bypass it by passing Integer.MAX_VALUE to computeDataTable.
     */
    private static final int MAX_NUM_ROWS = 2000;

    /**
     * Lazily built report, null until the first getDynReport call and then reused for the rest of
     * this controller's life.
     */
    private AbstractDynReport reportCache = null;

    @Override
    public long getAutoRefreshTimeoutSeconds() {
        // 25 * 60 = 1500 seconds, which is 25 minutes.
        return 25 * 60;
    }

    @Override
    public String getPageTitle() {
        return getReportTitle();
    }

    protected abstract String getReportGroupName();

    @Override
    public IconImage getIcon() {
        return IconImage.REPORTS;
    }

    @Override
    public String getHelpContextToken() {
        return "ws-report";
    }

    @Override
    public boolean wantStandardWrapper() {
        // The standard page wrapper is used only for in-page rendering ("report_html"); every
        // other format token gets a bare response from its attachment controller.
        return HTML_COMMAND_TOKEN.equals(getFormat());
    }

    @Override
    public boolean isUserActivityUpdatedOnLoad() {
        //User activity should not be updated when exporting reports to CSV.
        if ("csv".equals(getFormat())) {
            return false;
        }
        return super.isUserActivityUpdatedOnLoad();
    }

    protected ReportAttachmentController getXlsReportDecorator() {
        // Exports ask for Integer.MAX_VALUE rows, so the on-page row limit does not apply and
        // computeDataTable requests every row.
        return new ReportAttachmentController(ReportExportManager.getFactory("xls"), getReportRenderTask(computeDataTable(Integer.MAX_VALUE)));
    }

    protected ReportAttachmentController getCsvReportDecorator() {
        return new ReportAttachmentController(ReportExportManager.getFactory("csv"), getReportRenderTask(computeDataTable(Integer.MAX_VALUE)));
    }

    protected ReportAttachmentController getPdfReportDecorator() {
        return new ReportAttachmentController(ReportExportManager.getFactory("pdf"), getReportRenderTask(computeDataTable(Integer.MAX_VALUE)));
    }

    protected ReportAttachmentController getPrintableReportDecorator() {
        // Printable variant: the anonymous subclass overrides configureResponseHeaders to do
        // nothing, so no content type or file name is set for this response.
        return new ReportAttachmentController(ReportExportManager.getFactory("html"), getReportRenderTask(computeDataTable(Integer.MAX_VALUE))) {
            @Override
            public void configureResponseHeaders() {
                //do not set content type header and file name
            }
        };
    }

    protected ReportAttachmentController getDocxReportDecorator() {
        return new ReportAttachmentController(ReportExportManager.getFactory("docx"), getReportRenderTask(computeDataTable(Integer.MAX_VALUE)));
    }

    @Override
    public boolean isEnabled() {
        return Product.getFeatures().supportsReports();
    }

    @Override
    public Controller doPageLoad(boolean fillFormSuccessful) {
        // A non-null result from the superclass wins and is returned unchanged; this page
        // continues only when the superclass returns null.
        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if (redirect != null) return redirect;

        // Reporting access is a system-wide setting checked against the current user; a denied
        // user gets the Home page with an error and never sees the form or any export.
        if(!getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(getCurrentUser())) {
            Home home = new Home();

            home.appendError("The system administrator has disabled your access to the reporting system.");

            return home;
        } else {
            // Dispatch on the requested format: each export branch records a statistics event for
            // the report group and returns a controller that streams the file in place of this
            // page.
            String dataFormat = getFormat();
            if ("csv".equals(dataFormat)) {
                StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.csv, getReportGroupName());
                return getCsvReportDecorator();
            } else if ("xls".equals(dataFormat)) {
                StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.xls, getReportGroupName());
                return getXlsReportDecorator();
            }  else if (SQL_COMMAND_TOKEN.equals(getFormat()) && advancedReports() && !isPermsProcessingRequired(getCurrentUser())) {
                StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.sql, getReportGroupName());
                return new SqlReportDecorator();
            } else if ("html".equals(getFormat())) {
                StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.html, getReportGroupName());
                return getPrintableReportDecorator();
            } else if ("pdf".equals(dataFormat)) {
                StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.pdf, getReportGroupName());
                return getPdfReportDecorator();
            } else if ("docx".equals(dataFormat)) {
                StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.docx, getReportGroupName());
                return getDocxReportDecorator();
            }

            // Post/redirect/get: a POSTed in-page run is turned into a GET to a URL that carries
            // the form values, so the result can be refreshed or bookmarked. When that URL would
            // reach the browser's length limit, no redirect happens and the POST response renders
            // directly.
            if (getRequest().getMethod().equals("POST")
                    && HTML_COMMAND_TOKEN.equals(getFormat())) {
                // Redirect to current controller (auto-populates defaults) + anchor tag
                String url = getUrlToSelfWithQuery(form, HTML_COMMAND_TOKEN) + "#" + ANCHOR_REPORT_DATA;
                if (url.length() < Browser.getMaximumUrlLength())
                    return new RedirectController(url);
            }
            // null tells the framework to render this controller's own page through print.
            return null;
        }
    }

    private static final Log LOG = LogFactory.getLog(AbstractDynReportController.class);

    /**
     * Filled from the subclass once in doInit; checkbox lookup, sort-token resolution and
     * drop-down building all go through these same list instances.
     */
    private List<IDbFilter> filters;
    private List<IDbColumn> columns;

    // Form elements
    private Form form;
    /**
     * Index-parallel to columns: entry k is the checkbox for columns.get(k), or null when that
     * column is an IDbColumnInvisible and got no checkbox.
     */
    private List<InputCheckbox> columnInclusions;
    private List<InputSortOrder> sortInputs;
    private InputInteger inputMaxRows;
    private InputText inputReportTitle;
    private InputSelect inputOrientation;
    private InputInteger inputFontSize;
    /**
     * Obtained from the servlet context in doInit. The same engine backs reportFactory and creates
     * every render task in getReportRenderTask.
     */
    private IReportEngine birtEngine;
    private ReportFactory reportFactory;

    @Override
    public void doInit() {
        super.doInit();
        birtEngine = BirtEngine.getBirtEngine(getHttpSession().getServletContext());
        reportFactory = new ReportFactory(birtEngine);

        SystemGlobals systemGlobals = engine.getSystemGlobals();

        // Both lists must be in place before the form is built, since the checkboxes and the sort
        // drop-downs are derived from them.
        filters = getAllFilters();
        columns = getAllColumns();

        form = new Form();
        form.setName("reportConfig");
        form.setSubmitTitle("Run");
        addForm(form);

        columnInclusions = new ArrayList<InputCheckbox>(columns.size());
        form.addInput(new InputHeader("Columns"));
        for (IDbColumn column: columns) {
            // Invisible columns still get a null placeholder below, so checkbox indexes stay
            // aligned with column indexes.
            if (!(column instanceof IDbColumnInvisible)) {
                InputCheckbox input = InputCheckbox.create(column.getToken() + "Vis");
                // Titles pass through replaceCustomLabels so that system-wide custom labels
                // replace the default wording, the same as in the drop-downs and report headers.
                input.setTitle(DataModelUtils.replaceCustomLabels(column.getDataColumn().getTitle(), systemGlobals));
                columnInclusions.add(input);
                form.addInput(input);
            } else {
                columnInclusions.add(null);
            }
        }

        form.addInput(new InputHeader("Filters"));
        for (IDbFilter filter: filters) {
            // Each filter builds its own input and is given the engine to do so.
            form.addInput(filter.getFormInput(getEngine()));
        }

        form.addInput(new InputHeader("Options"));
        sortInputs = new ArrayList<InputSortOrder>(NUM_SORTABLE_COLUMNS);
        for (int k = 0; k < NUM_SORTABLE_COLUMNS; k++) {
            // Every sort selector lists all columns, invisible ones included, because
            // getColumnsAsDropDownItems walks the whole list.
            InputSortOrder input = new InputSortOrder(this.getColumnsAsDropDownItems());
            input.setName("sort" + k);
            input.setTitle("Sort Ordering #" + (k + 1));
            sortInputs.add(input);
            form.addInput(input);
        }

        inputReportTitle = new InputText();
        inputReportTitle.setName("reportTitle");
        inputReportTitle.setTitle("Report Title");
        inputReportTitle.setEncodedHelpDoc("Text to display as the title of the report");
        inputReportTitle.setDefaultValue("");
        // A blank title is valid: minimum length 0 and an empty default. getReportTitle then
        // substitutes DEFAULT_REPORT_TITLE.
        inputReportTitle.setMinLength(0);
        inputReportTitle.setMaxLength(255);
        form.addInput(inputReportTitle);

        inputMaxRows = new InputInteger();
        inputMaxRows.setName("maxrows");
        inputMaxRows.setTitle("Max # Rows");
        inputMaxRows.setEncodedHelpDoc("When querying from export format (e.g. CSV, Printable) there is no limit on the number of rows.");
        inputMaxRows.setDefaultValue(DEFAULT_NUM_ROWS);
        inputMaxRows.setMinValue(1);
        // The form enforces 1..2000; getMaxNumRows applies the same upper bound again when reading
        // the value.
        inputMaxRows.setMaxValue(MAX_NUM_ROWS);

        // Hidden field carrying the requested report format
        InputHidden input = new InputHidden("data-format", HTML_COMMAND_TOKEN);
        // The value starts as report_html. The reportFormSubmit script written in print overwrites
        // it to pick an export, and getFormat reads it back from the request.
        form.addInput(input);

        form.addInput(inputMaxRows);

        inputOrientation = new InputSelect();
        inputOrientation.setName("orientation");
        inputOrientation.setTitle("Page Orientation");
        inputOrientation.setEncodedHelpDoc("Page orientation while printing");
        // Each item uses the enum name as both key and label, so getOrientation can pass the
        // submitted value straight to PageOrientation.valueOf.
        inputOrientation.addItem(new DropDownItem(DynQueryTable.PageOrientation.PORTRAIT.toString(), DynQueryTable.PageOrientation.PORTRAIT.toString()));
        inputOrientation.addItem(new DropDownItem(DynQueryTable.PageOrientation.LANDSCAPE.toString(), DynQueryTable.PageOrientation.LANDSCAPE.toString()));
        inputOrientation.setDefaultValue(DynQueryTable.PageOrientation.PORTRAIT.toString());
        form.addInput(inputOrientation);

        inputFontSize = new InputInteger();
        inputFontSize.setName("fontSize");
        inputFontSize.setTitle("Font Size");
        inputFontSize.setEncodedHelpDoc("Font size to use while printing");
        inputFontSize.setDefaultValue(DEFAULT_FONT_SIZE);
        inputFontSize.setMinValue(1);
        // Range 1..50; getFontSize applies the 50 ceiling again when reading the value.
        inputFontSize.setMaxValue(MAX_FONT_SIZE);

        form.addInput(inputFontSize);
    }

    @Override
    public void printThemeStyles(HtmlWriter out) throws IOException {
        super.printThemeStyles(out);

        IWebUITheme webUITheme = getCurrentUserTheme();
        // Without a theme, only the superclass styles are emitted.
        if (webUITheme==null)
            return;

        String tableTextColor = webUITheme.getGridParts().getTextColor();
        String tableBorderColor = webUITheme.getGridParts().getLineColor();

        out.println("<style type=\"text/css\">");
        // Tables in the content area take the theme's grid line colour for borders and its grid
        // text colour for text.
        out.println("DIV.Content TABLE { " +
            "border-color : " + tableBorderColor + "; " +
            "color : " + tableTextColor + "; " +
        "}");
        out.println("</style>");
    }

    private void addDefectLocatorTypeColumn(AbstractDynReport dynReport) {
        // Applies only to defect list reports; for every other subclass the method does nothing.
        if( (this instanceof ReportDefectList) ) {
            boolean needToAddColumn = false;
            // Is defect location present in report?
            List<IDbColumn> columns = dynReport.getColumns(true);
            for(IDbColumn column : columns) {
                // Scans the report's columns for the defect location token, matched
                // case-insensitively; the locator type column is added only when that column is
                // present.
                if(DefectDbColumnSingletons.DEFECT_LOCATION.getToken().equalsIgnoreCase(column.getToken())) {
                    needToAddColumn = true;
                    break;
                }
            }
            if(needToAddColumn) {
                dynReport.addColumn(DefectDbColumnSingletons.DEFECT_LOCATOR_TYPE);
            }
        }
    }
    
    @Override
    public void print(HtmlWriter out) throws IOException {
        // The configuration form is printed first, so the results appear below it on the same
        // page.
        form.printAsLongForm(this, out, true, true, 2, null, "");

        out.println("<script type=\"text/javascript\">");
        // Client-side helper for the export menu items: it sets data-format, submits the form,
        // then restores 'report_html' so a later plain Run click renders in-page again.
        out.println("function reportFormSubmit(dataFormat) {");
        out.println("reportConfigForm = document.getElementById(\"reportConfig\");");
        out.println("reportConfigForm.elements['data-format'].value = dataFormat;");
        out.println("reportConfigForm.submit();");
        out.println("reportConfigForm.elements['data-format'].value = 'report_html';}");
        out.println("</script>");

        AbstractDynReport dynReport = getDynReport();

        // With no selected column there is nothing to query, so only a message is printed and
        // computeDataTable is never called.
        if (dynReport.getColumns(true).size() == 0) {
            out.println("<p><b>No columns selected.</b>");
            out.println("<br/>You must select columns to display in your report.");
        } else {
            TitleBox resultsBox = new TitleBox("Results");
            TitleBox.MenuItem item;

            item = new TitleBox.MenuItem("Link", LINKTO_COMMAND_ICON, LINKTO_COMMAND_TOOLTIP);

            boolean isMixPanelEnable = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem().isEnabled();
            // The notifier script is generated only when statistics collection is enabled;
            // otherwise null is passed to the dialog.
            String generateMixPanelEventFunction = isMixPanelEnable ? GenerateReportEvent.getJavaScriptFunctionNotificator(Product.current.getVersionInfo(), getReportGroupName()) : null;
            // The link dialog shows a URL that encodes the current form state with the report_html
            // format, so opening it restores this configuration.
            item.setOnClickJavascript(Dialog.getMessageDialogJs(true, LINKTO_DIALOG_TITLE,
                LINKTO_DIALOG_MESSAGE_START + getUrlToSelfWithQuery(form, HTML_COMMAND_TOKEN) + LINKTO_DIALOG_MESSAGE_END, generateMixPanelEventFunction));
            resultsBox.addMenuItem(item);

            User user = getCurrentUser();
            boolean doPermsProcessing = isPermsProcessingRequired(user);
            //SQL is offered only when no permissions processing is applied to the report.
            if (advancedReports() && !doPermsProcessing) {
                // The href holds a fallback URL. The onclick handler submits the form with format
                // 'sql' instead and returns false to cancel that navigation.
                item = new TitleBox.MenuItem(SQL_COMMAND_TITLE, SQL_COMMAND_ICON, SQL_COMMAND_TOOLTIP, getUrlToSelfWithQuery(form, "sql"));
                item.setOnClickJavascript("reportFormSubmit('sql');return false;");
                resultsBox.addMenuItem(item);
            }

            // One menu item is added for each registered export factory. Its map key becomes the
            // data-format value that doPageLoad matches against.
            for (Map.Entry<String, IReportExportFactory> reportExportFactoryEntry : ReportExportManager.getReportExportFactories().entrySet()) {
                String format = reportExportFactoryEntry.getKey();
                IReportExportFactory factory = reportExportFactoryEntry.getValue();
                item = new TitleBox.MenuItem(factory.getName(), factory.getIcon(), factory.getTooltip(), getUrlToSelfWithQuery(form, format));
                item.setOnClickJavascript("reportFormSubmit('" + format + "');return false;");
                resultsBox.addMenuItem(item);
            }

            // The timing wraps only computeDataTable; in prompt-first mode no query runs and the
            // measured time spans just the two clock reads.
            long millisBeforeQuery = System.currentTimeMillis();
            int maxRows = getMaxNumRows();
            DynQueryTable resultsTable = null;
            if (!promptFirst()) {
                // computeDataTable asks for maxRows + 1 rows, and receiving more than maxRows is
                // how the warning below detects truncation. For example, with maxRows 50 a 51-row
                // result prints "Only the first 50 rows are being displayed".
                resultsTable = computeDataTable(maxRows);
            }
            long millisDuringQuery = System.currentTimeMillis() - millisBeforeQuery;

            out.println("<a name=\"" + ANCHOR_REPORT_DATA + "\"></a>");

            resultsBox.printTitleBoxStart(out);

            int numRows = resultsTable != null ? resultsTable.getRows().size() : 0;
            if (numRows > maxRows) {
                CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.MESSAGE);
                // Grammar switch: maxRows 1 gives "1 row is", any other value gives "N rows are".
                String s = maxRows == 1 ? " is" : "s are";
                out.println("<b>Warning:</b> Only the first <b>" + maxRows + "</b> row" + s + " being displayed.");
                CommonHtml.printNoteBarEnd(out);
            }

            out.print("<h4>");

            out.print(getReportDescriptionHtml(millisDuringQuery));

            out.println("</h4>");
            out.println("<br>");

            if (promptFirst()) {
                CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.MESSAGE);
                out.println("<b>Confirm Report Parameters</b><br/>If the above parameters are correct, click the \"" + form.getSubmitTitle() + "\" button.");
                CommonHtml.printNoteBarEnd(out);
            } else if (numRows == 0) {
                StatisticCollectionSystemService.registerGenerateWebReportEvent(getReportGroupName());
                CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
                out.println("<b>No rows selected.</b><br>No results matched the query you constructed.");
                CommonHtml.printNoteBarEnd(out);
            } else {
                // The table is printed with maxRows as its limit, so the extra detection row is
                // not shown.
                resultsTable.print(out, getEngine(), CollabReusable.getDefaultTextDecorator(), maxRows);
            }

            resultsBox.printTitleBoxEnd(out);
        }
    }

    protected boolean promptFirst() {
        // Any non-empty promptFirst request parameter makes the page show its parameters for
        // confirmation without running the query.
        return StringUtils.isNotEmpty(getRequest().getParameter(PROMPT_FIRST_PARAM));
    }

    private void printSql(HtmlWriter out) throws IOException {
        // Writes the report's generated SQL text as is; the SQL attachment controller calls this.
        out.println(getDynReport().getSql(getEngine()));
    }

    /**
     * Retrieve the report based on form validation.  The dyn report is
     * cached so it will only be computed once for any given controller.
     *
     * @return the dynamic query report
     */
    private AbstractDynReport getDynReport() {
        // This local shadows the field. The report is built locally and stored in the field only
        // once all columns, filters and orderings are added.
        AbstractDynReport reportCache;
        if (this.reportCache == null) {
            reportCache = createDynReport();

            // Add selected columns
            for (IDbColumn column : this.columns) {
                // Only checked columns that are not IDbColumnInvisible become visible report
                // columns.
                if (isColumnVisible(column)) {
                    column.setVisible(true);
                    reportCache.addColumn(column);
                }
            }

            // Add filters to report
            for (IDbFilter filter : this.filters) {
                // Every filter is attached whatever its value.
                reportCache.addFilter(filter);
            }

            // Add sorting order to report
            for (InputSortOrder input : this.sortInputs) {
                String sortType = input.getSortType();

                // Resolves the selected token to a column; an empty sort type or an unmatched
                // token skips this selector.
                IDbColumn sortColumn = DynReportUtils.getColumnByToken(this.columns,  input.getSortItem());
                if (StringUtils.isNotEmpty(sortType) && (sortColumn != null)) {

                    // Any sort type other than "asc" is treated as descending.
                    boolean isAscending = "asc".equals(sortType);
                    reportCache.addOrdering(sortColumn, isAscending);

                    // Ensure column sorted by is also part of the table columns
                    //  (but it should NOT be visible)
                    if (!reportCache.getColumns(false).contains(sortColumn)) {
                        sortColumn.setVisible(false);
                        reportCache.addColumn(sortColumn);
                    }
                }
            }

            // From here on the cached report is returned unchanged, so form values are read into
            // it only once per controller.
            this.reportCache = reportCache;
        } else {
            reportCache = this.reportCache;
        }

        return reportCache;
    }

    private boolean isColumnToBeShown(IDbColumn column) {
        // True for every column except IDbColumnInvisible ones.
        boolean visible = true;
        // Don't show columns that were "invisible"
        if (column instanceof IDbColumnInvisible) {
            visible = false;
        }
        return visible;
    }

    private boolean isColumnVisible(IDbColumn column) {
        boolean visible;
        int c = columns.indexOf(column);

        visible = isColumnToBeShown(column);
        // Look at what the user selected
        visible = visible && columnInclusions.get(c).isChecked();
        return visible;
    }

    private IDropDownItem[] getColumnsAsDropDownItems() {
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        // One item per column in list order, keyed by token; the sort inputs submit that token and
        // DynReportUtils.getColumnByToken resolves it back.
        IDropDownItem[] result = new IDropDownItem[this.columns.size()];
        for (int k = 0; k < result.length; k++) {
            IDbColumn column = this.columns.get(k);
            String display = DataModelUtils.replaceCustomLabels(column.getDataColumn().getTitle(), systemGlobals);
            String key = column.getToken();
            result[k] = new DropDownItem(key, display);
        }
        return result;
    }

    /**
     * Get the form variable for maximum number of rows (for reports results)
     *
     * @return # rows (defaulting, clipping as needed)
     */
    private int getMaxNumRows() {
        // Starts from 50 when the input is absent, and getIntValue is given that same default to
        // fall back on. The result is clipped to 2000, for example 5000 becomes 2000.
        int numRowsRequested = DEFAULT_NUM_ROWS;
        if (inputMaxRows != null) {
            numRowsRequested = inputMaxRows.getIntValue(numRowsRequested);
        }

        return Math.min(MAX_NUM_ROWS, numRowsRequested);
    }

    /**
     * Returns selected font size
     *
     * @return font size
     */
    private int getFontSize() {
        // Only an upper bound is applied here: a value of 80 becomes 50, and a missing value gives
        // 11.
        return Math.min(MAX_FONT_SIZE, inputFontSize.getIntValue(DEFAULT_FONT_SIZE));
    }

    /**
     * Returns selected page orientation
     *
     * @return page orientation
     */
    private DynQueryTable.PageOrientation getOrientation() {
        // Uses the submitted value, or else the input's default (PORTRAIT); valueOf accepts only
        // an exact enum name.
        return DynQueryTable.PageOrientation.valueOf(inputOrientation.getValue()!=null ? inputOrientation.getValue() : inputOrientation.getDefaultValue());
    }

    /**
     * data-format value for in-page rendering. getFormat also returns it when the parameter is
     * missing or blank.
     */
    private static final String HTML_COMMAND_TOKEN = "report_html";
    private static final String SQL_COMMAND_TOKEN = "sql";

    private static final String SQL_COMMAND_TITLE = "SQL";
    private static final IconImage SQL_COMMAND_ICON = IconImage.SQL;
    private static final String SQL_COMMAND_TOOLTIP = "View the SQL query used to make this report";

    private static final String LINKTO_COMMAND_TITLE = "Link";
    private static final IconImage LINKTO_COMMAND_ICON = IconImage.BOOKMARK;
    private static final String LINKTO_COMMAND_TOOLTIP = "View direct link to this report";

    private static final String LINKTO_DIALOG_TITLE = "Report Link";
    private static final String LINKTO_DIALOG_MESSAGE_START = "To restore this report configuration, copy or bookmark <a href=\"";
    private static final String LINKTO_DIALOG_MESSAGE_END = "\">this link</a>.";

    /**
     * Get the form variable for the format of the report to print.
     *
     * @return the requested report format, "report_html" if none was given
     */
    private String getFormat() {
        // A missing, empty or whitespace-only value counts as no format and yields report_html.
        String dataFormat = getRequest().getParameter("data-format");
        if (StringUtils.isNotBlank(dataFormat)) {
            return dataFormat;
        } else {
            return HTML_COMMAND_TOKEN;
        }
    }

    /**
     * Helper function to query form variable for name of the report.
     *
     * @return name of the report
     */
    private String getReportTitle() {
        // Read from the raw request parameter rather than through the form input. A blank value
        // gets the default title, and the result is trimmed, so "  Q3  " becomes "Q3".
        String title = getRequest().getParameter("reportTitle");
        if (StringUtils.isBlank(title))
            title = DEFAULT_REPORT_TITLE;
        return title.trim();
    }

    /**
     * Base name for exported files; the SQL export appends ".sql" to it.
     */
    protected String getReportExportFileName() {
        return "report";
    }

    private ReportState getReportState() {
        // A fresh state is loaded from the form on each call; getReportDescriptionHtml reads the
        // sort orderings from it.
        ReportState state = new ReportState();
        state.loadStateFromForm(this.form);
        return state;
    }

    /**
     * Request parameter name that promptFirst checks.
     */
    public static final String PROMPT_FIRST_PARAM = "promptFirst";

    /**
     * Gets the description of the report (the filters and columns), along with information
     * on who/when generated the report.  The result is long and should probably be made to
     * scroll if rendered in web format.
     *
     * @param millisDuringQuery Server time in millisecond spent in running the query, or -1 if not applicable
     * @return String a description of the report at a human-readable level
     */
    private String getReportDescriptionHtml(long millisDuringQuery) {
        ArrayList<String> facts = new ArrayList<>(30);
        ReportState state = getReportState();
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();

        if (this.form == null) {
            throw new IllegalStateException("form must be populated before getReportDescriptionHtml()");
        }

        // Filters
        for(IDbFilter filter : getDynReport().getFilters(true)) {
            // Titles and values are HTML-encoded with ESAPI here, because the facts are later
            // appended between list tags without further encoding.
            String title = ESAPI.encoder().encodeForHTML(DataModelUtils.replaceCustomLabels(filter.getTitle(), systemGlobals));
            String value = ESAPI.encoder().encodeForHTML(filter.getHumanReadableValue(getEngine()));
            facts.add(title + ": " + value);
        }

        // Sort settings
        for (int k = 0; k < NUM_SORTABLE_COLUMNS; k++) {

            // Orderings are read by index 0 and 1; a token that resolves to no column is skipped,
            // and direction true prints "ascending".
            boolean direction = state.getColumnOrderingDirection(k);
            IDbColumn column = DynReportUtils.getColumnByToken(this.columns, state.getColumnOrderingToken(k));
            if (column != null) {
                facts.add("Sort #" + (k + 1) + ": "
                    + ESAPI.encoder().encodeForHTML(DataModelUtils.replaceCustomLabels(column.getDataColumn().getTitle(), systemGlobals)) + " "
                    + (direction ? "ascending" : "descending"));
            }

        }

        // Query performance indicator
        if (millisDuringQuery >= 0) {
            // Added only for a non-negative duration; -1 suppresses the line.
            facts.add("Database query time: " + WelvitroUtils.getRoundedDurationString(millisDuringQuery, false));
        }

        // Capacity estimate of 200 characters per fact plus 200, so 3 facts reserve 800.
        StringBuilder result = new StringBuilder(facts.size() * 200 + 200);

        result.append("<ul>");
        // The first bullet names the current user and a formatted date-time, both HTML-encoded.
        result.append("<li>Report created for ").append(ESAPI.encoder().encodeForHTML(getCurrentUser().getDisplayName()))
                .append(" on ")
                .append(ESAPI.encoder().encodeForHTML(getCurrentUser().getFormattedDateTime(UtcDateUtils.UTC())))
                .append("</li>");

        for (String fact : facts) {
            result.append("<li>").append(fact).append("</li>");
        }

        result.append("</ul>");
        return result.toString();
    }
    
    /**
     * Checks if Advanced Report features are registered in Product.
     *
     * @return true if the product collects metrics, otherwise false.
     */
    protected static boolean advancedReports() {
        // Gates both the SQL menu item in print and the SQL branch in doPageLoad.
        return Product.getFeatures().collectsMetrics();
    }

    //
    // SqlReportDecorator
    //
    private class SqlReportDecorator extends AttachmentController {
        @Override
        public String getFilename() {
            return getReportExportFileName() + ".sql";
        }

        @Override
        public String getMimeType() {
            return "text/sql";
        }

        @Override
        public void emitResponse() throws IOException, CollabException {
            // Wraps the response writer in an HtmlWriter, taking the browser from the request.
            printSql(new HtmlWriter(getResponse().getWriter(), Browser.fromRequest(getRequest())));
        }
    }

    boolean isPermsProcessingRequired(User user){
        // Both conditions must hold: the subclass opts in through permsProcessing, and the system
        // access setting says this user's results need permissions processing.
        return permsProcessing() && getEngine().getSystemGlobals().getShowReportsAccess().doPermsProcessing(user);
    }

    private void addReviewIDSecret(AbstractDynReport dynReport) {
        //add the review ID secret column matching the report type
        if (this instanceof ReportReviewList) {
            // Picks the secret column that matches the subclass; any other subclass adds nothing.
            dynReport.addColumn(ReviewDbColumnSingletons.REVIEW_ID_SECRET);
        } else if (this instanceof ReportDefectList) {
            dynReport.addColumn(DefectDbColumnSingletons.DEFECT_REVIEW_ID_SECRET);
        }
    }

    /**
     * Indicates if permissions processing is required.
     * @return Always return true, but the subclasses can override the behavior as appropriate.
     */
    protected boolean permsProcessing() {
        // Overriding this to return false turns off permissions processing, which also lets the
        // SQL export appear whenever advanced reports are enabled.
        return true;
    }

    private void logReportRanByUser(User user){
        // Logs the user's login and the trimmed report title at info level.
        LOG.info("User " + user.getLogin() + " ran the report '" + getReportTitle() + "'");
    }

    /**
     * Loads the dyn_report.rptdesign template and adds a table with one column per data column: a
     * column hint on the data set, a binding to dataSetRow, a bold header label and a detail data
     * item. Cell styling draws a closed 1px black grid with padding and the chosen font size.
     */
    private IReportRunnable buildReportDesign(DynQueryTable dataTable) throws EngineException, SemanticException {
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        List<IDbColumn> columnsList = dataTable.getDbColumns();
        IReportRunnable reportRunnable = reportFactory.loadReportDesign("dyn_report.rptdesign");
        ElementFactory designFactory = reportRunnable.getDesignHandle().getElementFactory();

        // The table is created with as many columns as the data table has, so the header and
        // detail rows hold one cell per column; the index-based cell lookups below depend on this.
        TableHandle table = designFactory.newTableItem("table", columnsList.size());
        table.setWidth("100%");
        table.setProperty("borderTopColor", "#000000");
        table.setProperty("borderTopStyle", "solid");
        table.setProperty("borderTopWidth", "1px");

        //orientation setting
        ModuleHandle designHandle = reportRunnable.getDesignHandle().getModuleHandle();
        // Orientation is set on the template's first master page.
        designHandle.getMasterPages().get(0).setProperty("orientation", dataTable.getOrientation());

        // The template must contain a data set named "Data Set".
        DataSetHandle dataSet = designHandle.findDataSet("Data Set");

        // The data set gets DynamicReportHandler as its event handler class.
        dataSet.setEventHandlerClass(DynamicReportHandler.class.getName());

        PropertyHandle columnHintProp = dataSet.getPropertyHandle("columnHints");
        for(IDbColumn column : columnsList) {
            ColumnHint columnHint = StructureFactory.createColumnHint();
            // Hints, bindings and data items all use the column token as the name, so
            // dataSetRow["token"] and setResultSetColumn refer to the same column.
            columnHint.setProperty("columnName", column.getToken());
            columnHintProp.addItem(columnHint);
        }

        PropertyHandle computedSet = table.getColumnBindings();
        ComputedColumn computedColumn = null;
        for (IDbColumn column : columnsList) {
            computedColumn = StructureFactory.createComputedColumn();
            computedColumn.setName(column.getToken());
            computedColumn.setProperty("width", "1%");
            computedColumn.setExpression("dataSetRow[\"" + column.getToken() + "\"]");
            computedSet.addItem(computedColumn);
        }

        RowHandle tableHeader = (RowHandle) table.getHeader().get(0);
        tableHeader.setProperty("borderBottomColor", "#000000");
        tableHeader.setProperty("borderBottomStyle", "solid");
        tableHeader.setProperty("borderBottomWidth", "1px");
        int index = 0;

        for (IDbColumn column : columnsList) {
            LabelHandle label = designFactory.newLabel(column.getToken());
            label.setText(DataModelUtils.replaceCustomLabels(column.getDataColumn().getTitle(), systemGlobals));
            label.setProperty("textAlign", column.getDataColumn().getAlignHoriz().getValue());
            label.setProperty("fontWeight", "bold");
            label.setProperty("paddingBottom", "3");
            label.setProperty("paddingTop", "3");
            label.setProperty("paddingLeft", "3");
            label.setProperty("paddingRight", "3");
            CellHandle cell = (CellHandle) tableHeader.getCells().get(index++);
            // index is incremented before this check, so index == 1 means the first cell. Only the
            // leftmost cell gets a left border while every cell gets a right border, which closes
            // the grid without doubling inner lines.
            if(index == 1) {
                cell.setProperty("borderLeftColor", "#000000");
                cell.setProperty("borderLeftStyle", "solid");
                cell.setProperty("borderLeftWidth", "1px");
            }

            cell.setProperty("whiteSpace", "normal");
            cell.setProperty("borderRightColor", "#000000");
            cell.setProperty("borderRightStyle", "solid");
            cell.setProperty("borderRightWidth", "1px");
            cell.setProperty("fontSize", dataTable.getFontSize() + "px");
            cell.getContent().add(label);
        }

        RowHandle tableDetail = (RowHandle) table.getDetail().get(0);
        tableDetail.setProperty("borderBottomColor", "#000000");
        tableDetail.setProperty("borderBottomStyle", "solid");
        tableDetail.setProperty("borderBottomWidth", "1px");
        index = 0;
        for (IDbColumn column : columnsList) {
            CellHandle cell = (CellHandle) tableDetail.getCells().get(index++);
            if(index == 1) {
                cell.setProperty("borderLeftColor", "#000000");
                cell.setProperty("borderLeftStyle", "solid");
                cell.setProperty("borderLeftWidth", "1px");
            }

            cell.setProperty("borderRightColor", "#000000");
            cell.setProperty("borderRightStyle", "solid");
            cell.setProperty("borderRightWidth", "1px");

            DataItemHandle data = designFactory.newDataItem("data_" + column.getToken());
            data.setProperty("whiteSpace", "normal");
            data.setResultSetColumn(column.getToken());

            // The reviewId column becomes a hyperlink that opens in a new window.
            if ("reviewId".equals(column.getToken())) {
                Action action = StructureFactory.createAction();
                ActionHandle actionHandle = data.setAction(action);
                actionHandle.setLinkType("hyperlink");
                // With REVIEW_URL_STRING_FORMAT, a base URL B and the token reviewId give the
                // JavaScript expression "B/ui#review:id="+row["reviewId"], which BIRT evaluates
                // for each row.
                String url = String.format(REVIEW_URL_STRING_FORMAT,
                        systemGlobals.getUrlExternal(false),
                        column.getToken());
                Expression expressionUrl = new Expression(url, "javascript");
                action.setExpressionProperty("uri", expressionUrl);
                actionHandle.setTargetWindow("_blank");
            }

            cell.getContent().add(data);
            cell.setProperty("textAlign", column.getDataColumn().getAlignHoriz().getValue());
            cell.setProperty("paddingBottom", "3");
            cell.setProperty("paddingTop", "3");
            cell.setProperty("paddingLeft", "3");
            cell.setProperty("paddingRight", "3");
            cell.setProperty("fontSize", dataTable.getFontSize() + "px");
            cell.setProperty("borderBottomColor", "#000000");
            cell.setProperty("borderBottomStyle", "solid");
            cell.setProperty("borderBottomWidth", "1px");
            cell.setProperty("borderTopColor", "#000000");
            cell.setProperty("borderTopStyle", "solid");
            cell.setProperty("borderTopWidth", "1px");
        }

        // Binds the table to the data set.
        table.setDataSet(dataSet);

        // Adds the finished table to the design handle in slot 6.
        reportRunnable.getDesignHandle().addElement(table, 6);

        return reportRunnable;
    }

    protected DynQueryTable computeDataTable(int maxRows) {
        // Uses the cached report, so exports and the in-page table share the same columns, filters
        // and orderings.
        AbstractDynReport dynReport = getDynReport();

        // Adds the defect locator type column when defect location is among the report's columns.
        addDefectLocatorTypeColumn(dynReport);

        // Review ID secret is needed for restricted-access columns and permissions processing
        User currentUser = getCurrentUser();
        boolean doPermsProcessing = isPermsProcessingRequired(currentUser);

        // A restricted-access column needs the review ID secret column in the report.
        boolean hasRestrictAccessColumn = dynReport.hasColumnOfType(DbColumnReviewRestrictAccess.class);
        if(hasRestrictAccessColumn) {
            addReviewIDSecret(dynReport);
        }

        // For example, maxRows 50 requests 51 rows so print can detect truncation.
        // Integer.MAX_VALUE is passed unchanged, since adding 1 would overflow to
        // Integer.MIN_VALUE.
        int rowsToRequest = maxRows == Integer.MAX_VALUE ? maxRows : maxRows + 1;

        if (doPermsProcessing) {
            addReviewIDSecret(dynReport);
        }
        logReportRanByUser(currentUser);

        addDefectLocatorTypeColumn(dynReport);

        // Orientation and font size from the form travel with the table, and buildReportDesign
        // reads them back from it.
        return new DynQueryTable(getEngine(), dynReport, rowsToRequest, doPermsProcessing, currentUser, getOrientation(), getFontSize());
    }

    /**
     * Two %s slots: the external base URL and the column token. The result is a JavaScript string
     * concatenation that is evaluated per row.
     */
    private static final String REVIEW_URL_STRING_FORMAT = "\"%s/ui#review:id=\"+row[\"%s\"]";

    protected IRunAndRenderTask getReportRenderTask(DynQueryTable dataTable) {
        // Rows and columns go to the task as parameters alongside the title, and a new design is
        // built for each call.
        List<Object[]> resultRows = dataTable.getRows();

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("ReportTitle", getReportTitle());
        parameters.put("rows", resultRows);
        parameters.put("columns", dataTable.getDbColumns());
        try {
            IRunAndRenderTask task = birtEngine.createRunAndRenderTask(buildReportDesign(dataTable));
            task.setParameterValues(parameters);

            return task;
        } catch (EngineException | SemanticException e) {
            // The checked BIRT exceptions are wrapped in CollabException, which this method throws
            // without declaring it, so callers get a single unchecked failure type.
            throw new CollabException("Error while generating report", e);
        }
    }
}
