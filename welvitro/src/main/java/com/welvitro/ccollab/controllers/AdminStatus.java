/*
 * Renders an administration status page as a tab control whose tabs show usage charts, a form for
 * downloading a server data dump, request and database connection details, JVM system properties,
 * cache statistics, heap figures and a support notice. doInit must run before print. It builds the
 * dump form, reading an optional "reviewid" request parameter to preset and extend that form, and
 * then creates the seven tabs. Each tab is a SystemStatusFormTab that keeps the page as its
 * controller along with the page's engine. A tab decides what to print by matching its title
 * against the shared token constants. print only selects the active tab and emits the control.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.report.chart.AbstractCollabChart;
import com.welvitro.ccollab.report.chart.ChartActiveUsers;
import com.welvitro.ccollab.report.chart.ChartPeakLoggedInByDay;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Administration page showing system status and debugging information, split into tabs.
 */
public class AdminStatus extends AbstractAdminWizardPage
{

    /**
     * These are the tab titles. printTabContent matches a tab's title against these constants
     * ignoring case, so a constant controls both the tab added in doInit and the branch that
     * prints it.
     */
    public static final String CUSTOMER_SUPPORT_TOKEN = "Customer Support";
    public static final String GRAPHS_TOKEN = "Graphs";
    public static final String SERVER_BACKUP_DEBUG_TOKEN = "Server Backup/Debugging";
    public static final String CONNECTION_TOKEN = "Connections";
    public static final String SERVER_PROPERTIES_TOKEN = "Server Properties";
    public static final String SERVER_STATISTICS_TOKEN = "Server Statistics";
    public static final String VIRTUAL_MEMORY_TOKEN = "Virtual Memory";
    /**
     * Built in doInit and posted to "data/server" with a hidden dump=1 field. It is the only
     * non-null form handed to any tab, and only the backup tab prints it.
     */
    private Form formDump;
    private InputBoolean inputObfuscate;
    private InputBoolean inputWithFiles;
    private InputBoolean inputConfigOnly;
    private InputBoolean inputWithServerLogs;
    /**
     * Assigned only when the request names a review that loads, so it stays null on a plain visit
     * to the page.
     */
    private InputBoolean inputReviewId;
    /**
     * Length of the chart window in days; getEarliestChartDate subtracts this many days from the
     * current time.
     */
    private static final int DAYS_TO_CHART = 120;
    /**
     * Nothing in this class assigns a new value, so the first tab added, Graphs, is the one shown
     * active.
     */
    private int activeTabIndex = 0;
    private TabControl systemStatusTabControl;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
    {
        // The index is set just before emitting so the rendered control opens on the tab at
        // activeTabIndex. The control is created in doInit, so print depends on doInit having run
        // first.
        systemStatusTabControl.setActiveTabIndex(activeTabIndex);
        systemStatusTabControl.emit(out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isIndent()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IconImage getIcon()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasEmDash()
    {
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getPageTitle()
    {
        return " System Status";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpContextToken()
    {
        return "admin-status";
    }

    /**
     * Returns the review named by the "reviewid" request parameter, if any.
     */
    private Review getReferringReview()
    {
        // A missing or non-numeric parameter becomes -1 through the default passed to
        // parseInteger.
        int reviewId = NumberUtils.parseInteger(getRequest().getParameter("reviewid"), -1);
        // With no parameter, the lookup is made with id -1. doInit treats a null result as meaning
        // there is no referring review.
        return getEngine().loadEngineObjectById(Review.class, reviewId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doInit()
    {
        // Superclass initialisation runs first, before this page builds and registers its own
        // form.
        super.doInit();

        // The review decides two things below: whether file content defaults to included, and
        // whether the restrict-to-one-review choice is added at all.
        Review review = getReferringReview();
        formDump = new Form();
        formDump.setName("systemDump");
        formDump.setSubmitTitle("Download Dump File");
        formDump.setHasRevert(false);
        // Submitting the form sends the chosen values to the data/server URL, together with the
        // hidden dump=1 input added next.
        formDump.setAction("data/server");
        formDump.addInput(new InputHidden("dump", "1"));

        // Each InputBoolean pairs a submitted value with its label, "0" for the first choice and
        // "1" for the second. setName gives the request parameter that carries the choice.
        inputObfuscate = new InputBoolean("0", "Normal",
                               "1", "Obfuscated");
        inputObfuscate.setName("obfuscate");
        inputObfuscate.setTitle("Data Format");
        inputObfuscate.setEncodedHelpDoc(
                "Selecting \"obfuscated\" will cause all file content, user names, file paths, and other potentially"
                + " sensitive "
                + "information to be replaced with gibberish or generic text (e.g. User1, User2).  Normally you "
                + "shouldn't use this mode, but it can be "
                + "useful when creating data dumps that will be sent to "
                + Product.current.getCompanyNormalName() + " technical support if there is a security concern.");
        inputObfuscate.setDefaultValue(false);
        formDump.addInput(inputObfuscate);

        inputWithServerLogs = new InputBoolean("0", "Don't include server logs",
                               "1", "Include server logs");
        inputWithServerLogs.setName("withserverlogs");
        inputWithServerLogs.setTitle("Server Logs");
        inputWithServerLogs.setEncodedHelpDoc(
                "Warning: including all server logs increases how long it takes to generate the dump file and will "
                + "increase the size of the dump file.");
        // This choice gets setDefaultValue(true), while the data-format and configuration-only
        // choices are given false.
        inputWithServerLogs.setDefaultValue(true);
        formDump.addInput(inputWithServerLogs);

        inputWithFiles = new InputBoolean("0", "No file content",
                               "1", "Include all file content");
        inputWithFiles.setName("withfiles");
        inputWithFiles.setTitle("File Contents");
        inputWithFiles.setEncodedHelpDoc(
                "Warning: including all file content can result in a multi-gigabyte dump file.");
        // The default is true only when a review was found, so a dump reached from a review link
        // starts with file content selected, while a plain visit leaves it false.
        inputWithFiles.setDefaultValue(review != null);
        formDump.addInput(inputWithFiles);

        inputConfigOnly = new InputBoolean("0", "Complete database dump",
                               "1", "System configuration only - no review data");
        inputConfigOnly.setName("configonly");
        inputConfigOnly.setTitle("Which Data");
        inputConfigOnly.setEncodedHelpDoc(
                "Getting just the system configuration is useful if you want to \"start over\" with the same basic "
                + "configuration but with no reviews.");
        inputConfigOnly.setDefaultValue(false);
        formDump.addInput(inputConfigOnly);
        // The form is registered with the page here. Inputs added to the same Form object
        // afterwards, such as the review choice below, still belong to it.
        addForm(formDump);

        if (review != null)
        {
            // The two submitted values are "-1" for the full dump and the review's id as a string
            // for the restricted one. The parameter name "reviewid" is the same one
            // getReferringReview reads. For review 42 the form sends reviewid=42 while the
            // restricted choice, the default, stays selected.
            inputReviewId = new InputBoolean("-1", "Complete database dump", String.valueOf(review.getId()),
                                   "Only data from Review ID " + review.getId());
            inputReviewId.setName("reviewid");
            inputReviewId.setTitle("Restrict to One Review");
            inputReviewId.setEncodedHelpDoc(
                    "Dump just this review if you're creating a dump for debugging purposes.");
            inputReviewId.setDefaultValue(true);
            formDump.addInput(inputReviewId);
        }
        //Create the tab control with one tab per section
        systemStatusTabControl = new TabControl("SystemStatus");
        // Tabs without a form still get a one-element array holding null. The backup tab alone
        // receives formDump, which printServerBackUpDebugging reads back as getForms()[0]. Each
        // constant is passed as the second argument, which the tab constructor forwards to its
        // superclass as the title that printTabContent matches.
        systemStatusTabControl.addTab(new SystemStatusFormTab("Graphs", GRAPHS_TOKEN, "Graphs", new Form[]{null},
                  this));
        systemStatusTabControl.addTab(new SystemStatusFormTab("Server Backup/Debugging", SERVER_BACKUP_DEBUG_TOKEN, "Server Backup/Debugging",
                  new Form[]{formDump}, this));
        systemStatusTabControl
                .addTab(new SystemStatusFormTab("Connections", CONNECTION_TOKEN,
                        "Connections", new Form[]{null}, this));
        systemStatusTabControl.addTab(new SystemStatusFormTab("Server Properties",
                        SERVER_PROPERTIES_TOKEN, "Server Properties",
                        new Form[]{null},
                        this));
        systemStatusTabControl.addTab(new SystemStatusFormTab("Server Statistics",
                        SERVER_STATISTICS_TOKEN, "Server Statistics",
                        new Form[]{null},
                        this));
        systemStatusTabControl.addTab(new SystemStatusFormTab("Virtual Memory", VIRTUAL_MEMORY_TOKEN, "Virtual Memory",
                        new Form[]{null},
                        this));

        systemStatusTabControl.addTab(new SystemStatusFormTab("Customer Support", CUSTOMER_SUPPORT_TOKEN,
                "Customer Support", new Form[]{null}, this));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabException
    {
        // Returns null whatever fillFormSuccessful is; all of this page's setup happens in doInit.
        return null;
    }

    /**
     * This internal class is used to print out the tab content for each individual tab of the outer class.
     */
    private static class SystemStatusFormTab extends SettingsFormTab
    {
        /**
         * The page that created the tab. It supplies the request, absolute URLs and the context
         * for printing the dump form.
         */
        private Controller controller;
        /**
         * Taken from the controller once at construction and passed to every DataTable.print call
         * in this class.
         */
        private Engine engine;

        public SystemStatusFormTab(String token, String title, String tooltip, Form[] forms, Controller controller)
        {
            super(token, title, tooltip, forms, controller);
            this.controller = controller;
            engine = controller.getEngine();
        }

        /**
         * Gives each chart the same 500 by 300 pixel size with axis labels, and returns the chart
         * so the call can wrap a constructor inside the list built by printCharts.
         */
        private AbstractCollabChart configureChart(AbstractCollabChart chart)
        {
            chart.setChartHeightInPixels(300);
            chart.setChartWidthInPixels(500);
            chart.setHasAxisLabels(true);
            return chart;
        }

        private Date getEarliestChartDate()
        {
            // The 24L keeps the arithmetic in long. 120 days is 120 × 86,400,000 = 10,368,000,000
            // ms, which would overflow an int before being subtracted from the current time.
            return UtcDateUtils.UTC(System.currentTimeMillis() - (DAYS_TO_CHART * 24L * 60 * 60 * 1000));
        }

        /**
         * Prints the content for each tab based on its corresponding title
         * @param out used to print the tab content
         */
        @Override
        public void printTabContent(HtmlWriter out) throws IOException
        {
            // Each branch compares getTitle() with one token ignoring case. A title that matches
            // none of them prints nothing.
            if (CUSTOMER_SUPPORT_TOKEN.equalsIgnoreCase(getTitle()))
            {
                printCustomerSupport(out);
            }
            else if (GRAPHS_TOKEN.equalsIgnoreCase(getTitle()))
            {
                printCharts(out);
            }
            else if (SERVER_BACKUP_DEBUG_TOKEN.equalsIgnoreCase(getTitle()))
            {
                printServerBackUpDebugging(out);
            }
            else if (CONNECTION_TOKEN.equalsIgnoreCase(getTitle()))
            {
                printConnection(out);
            }
            else if (SERVER_PROPERTIES_TOKEN.equalsIgnoreCase(getTitle()))
            {
                printServerProperties(out);
            }
            else if (SERVER_STATISTICS_TOKEN.equalsIgnoreCase(getTitle()))
            {
                printServerStatistics(out);
            }
            else if (VIRTUAL_MEMORY_TOKEN.equalsIgnoreCase(getTitle()))
            {
                printVMInformation(out);
            }
        }

        /**
         * This method prints the tab content for "Customer Support" tab
         * @param out used to print the tab content
         */

        private void printCustomerSupport(HtmlWriter out) throws IOException
        {
            out.println(Strings.indentHeaderHtml("System Status and Debugging Information"));

            // The support box is printed only when the product features report that support is
            // received. Otherwise the tab shows just the header.
            if (Product.getFeatures().receivesSupport())
            {
                CommonHtml.printTutorialBoxStart(out, false);
                out.print("<p>");
                String company = Product.current.getCompanyNormalName();
                // The link text is the company name from Product.current followed by a space and
                // "Customer Care".
                String customerSupportHyperlinkText = new StringBuilder().append(company).append(" ")
                        .append("Customer Care").toString();
                out.print("For support, please create a case with <a " +
                        "href=\"https://support.vendor.example/message/?prod=Collaborator\">"
                        + customerSupportHyperlinkText + "</a>");
                out.println("</p>");
                CommonHtml.printTutorialBoxEnd(out);
            }
        }

        /**
         * This method prints the tab content for "Graphs" tab
         *
         * @param out used to print the tab content
         */
        private void printCharts(HtmlWriter out) throws IOException
        {
            // One start date is computed and shared, so both charts cover the same 120-day window.
            Date earlyDateBoundary = getEarliestChartDate();
            List<AbstractCollabChart> charts = Arrays.asList(
                    configureChart(new ChartPeakLoggedInByDay().setStartDate(earlyDateBoundary)),
                    configureChart(new ChartActiveUsers().setStartDate(earlyDateBoundary))
            );

            TitleBox box = new TitleBox("Graphs");
            box.printTitleBoxStart(out);
            out.println("<center>");
            // Each chart is written as an image element followed by two line breaks, all inside
            // one centred block.
            for (AbstractCollabChart chart : charts)
            {
                out.print(chart.getImgElementForChart());
                out.println("<br/><br/>");
            }
            out.println("</center>");
            box.printTitleBoxEnd(out);

        }

        /**
         * This method prints the tab content for "Server Backup/Debugging" tab
         * @param out used to print the tab content
         */
        private void printServerBackUpDebugging(HtmlWriter out) throws IOException
        {
            // The form comes from the tab's own forms array because this nested class is static
            // and cannot reach the outer formDump field. doInit placed it at index 0 for this tab
            // only.
            Form formDump = getForms()[0];
            CommonHtml.printTitleBoxStart(out, "Server Backup/Debugging Dump");
            CommonHtml.printTitleBoxStartContent(out);
            out.println("<p>Use this form to produce a Zip file containing all server data, "
                         + "useful for backup or debugging.</p>");
            formDump.printAsLongForm(controller, out);
            CommonHtml.printTitleBoxEnd(out);
        }

        /**
         * This method prints the tab content for "Connections" tab
         * @param out used to print the tab content
         */
        private void printConnection(HtmlWriter out) throws IOException
        {
            CommonHtml.printTitleBoxStart(out, "Client/Server Connection");
            CommonHtml.printTitleBoxStartContent(out);

            // Show information about the client/server request
            DataTable clientConfig = new DataTable();
            clientConfig.addColumn(new DataColumn("Label"));
            clientConfig.addColumn(new DataColumnFormatted("Value"));
            // The browser value comes from the HtmlWriter rather than from the request object.
            clientConfig.addRow("Browser", out.getBrowser());
            // This row shows the absolute URL of the SystemDump controller, not the URL of the
            // current request.
            clientConfig
                   .addRow("Requested URL", controller.getAbsoluteUrl(CollabReusable.getUrlToControllerRelative(
                           SystemDump.class)));
            // The content cache path is shown in canonical form.
            clientConfig.addRow("Content Cache", PathUtils.canonicalize(SystemGlobals.getContentCache()));

            HttpServletRequest request = controller.getRequest();
            clientConfig.addRow("Context Path", request.getContextPath());
            clientConfig.addRow("Local Host", request.getLocalAddr() + ":" + controller.getRequest().getLocalPort() +
                             " (" + request.getLocalName() + ")");
            clientConfig.addRow("Remote Host", request.getRemoteAddr() + ":" + request.getRemotePort() +
                             " (" + request.getRemoteHost() +
                             ") as " + request.getRemoteUser());
            // String concatenation likewise shows a missing auth type as "null", followed by the
            // secure flag.
            clientConfig.addRow("Auth Type", request.getAuthType() + "; is secure = " + request.isSecure());
            clientConfig.addRow("Locale", request.getLocale());
            clientConfig.addRow("Server Time", UtcDateUtils.UTC());
            clientConfig.addRow("Path Info", request.getPathInfo());
            clientConfig.addRow("Path Translated", request.getPathTranslated());

            // Each header name yields one row labelled "(Header) name". getHeader returns the
            // first value when a header is repeated.
            Enumeration enumHeader = request.getHeaderNames();
            while (enumHeader.hasMoreElements())
            {
                String header = (String)enumHeader.nextElement();
                clientConfig.addRow("(Header) " + header, request.getHeader(header));
            }

            // Request attributes follow, each labelled "(Attribute) name". Their values are
            // objects and go to the formatted value column.
            Enumeration enumAttr = request.getAttributeNames();
            while (enumAttr.hasMoreElements())
            {
                String attrName = (String)enumAttr.nextElement();
                clientConfig.addRow("(Attribute) " + attrName, request.getAttribute(attrName));
            }

            clientConfig.print(out, engine, CollabReusable.getDefaultTextDecorator());
            CommonHtml.printTitleBoxEnd(out);
            // Flushing sends the request box to the client before the database connection info is
            // queried.
            out.flush();

            // Datastore configuration
            CommonHtml.printTitleBoxStart(out, "Database Connection");
            CommonHtml.printTitleBoxStartContent(out);

            DataTable dataStoreConfig = new DataTable();
            dataStoreConfig.addColumn(new DataColumn("Label"));
            dataStoreConfig.addColumn(new DataColumnFormatted("Value"));
            Map<String, String> dataStoreInfo = engine.getConnectionInfo();
            // The keys are copied into an array and sorted, so rows appear alphabetically whatever
            // the map's iteration order is.
            String[] keys = dataStoreInfo.keySet().toArray(new String[0]);
            Arrays.sort(keys);
            for (String key : keys)
            {
                dataStoreConfig.addRow(key, dataStoreInfo.get(key).toString());
            }
            dataStoreConfig.print(out, engine, CollabReusable.getDefaultTextDecorator());

            CommonHtml.printTitleBoxEnd(out);
            out.flush();
        }

        /**
         * This method prints the tab content for "Server Properties" tab
         * @param out used to print the tab content
         */
        private void printServerProperties(HtmlWriter out) throws IOException
        {
            CommonHtml.printTitleBoxStart(out, "Server Properties");
            CommonHtml.printTitleBoxStartContent(out);

            DataTable serverConfig = new DataTable();
            serverConfig.addColumn(new DataColumn("Key"));
            // Values go through a path column rather than the formatted column used on the other
            // tabs.
            serverConfig.addColumn(new DataColumnPath("Value"));

            // The four build rows come first, ahead of the sorted system properties.
            serverConfig.addRow("project.version.scm", Product.current.getProductVersionScm());
            // The build date is formatted as year-month-day then hours:minutes, in the JVM's
            // default time zone.
            serverConfig.addRow("project.version.date",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Product.current.getProductBuildDate()));
            serverConfig.addRow("internal.build.number", Product.current.getProductInternalBuildNumber());
            serverConfig.addRow("project.build.stage", Product.current.getProductStage());

            // stringPropertyNames lists only properties whose key and value are both strings.
            // Copying them into a list lets them be sorted alphabetically.
            ArrayList<String> sortedPropertyKeys = new ArrayList<String>(System.getProperties().stringPropertyNames());
            Collections.sort(sortedPropertyKeys);

            for (String key : sortedPropertyKeys)
            {
                // Each value is read again by key through System.getProperty as its row is added.
                serverConfig.addRow(key, System.getProperty(key));
            }
            serverConfig.print(out, engine, CollabReusable.getDefaultTextDecorator());
            CommonHtml.printTitleBoxEnd(out);
            out.flush();
        }

        /**
         * This method prints statistics for all differ/differ cache to tell user the statistics on "Server Statistics" tab
         * @param out used to print the tab content
         */
        private void printStatistics(HtmlWriter out) throws IOException
        {
            // Version Data Cache Stats
            CommonHtml.printTitleBoxStart(out, "Diff Cache");
            CommonHtml.printTitleBoxStartContent(out);

            // Each of the three caches gets its own title box and a two-column table with the same
            // four rows: queries, hit rate, current amount and maximum.
            DataTable mxInfo = new DataTable();
            mxInfo.addColumn(new DataColumn("Field"));
            mxInfo.addColumn(new DataColumnFormatted("Value"));
            VersionDiffCache vdc = CodeCollaborator.getInstance().getVersionDiffCache();

            mxInfo.addRow("Total Queries", vdc.getCacheQueries());
            mxInfo.addRow("Hit Rate", vdc.getHitRate());
            // For the diff cache the element count comes from size(), while the other two caches
            // fill this same row from getCost().
            mxInfo.addRow("Cached Elements", vdc.size());
            mxInfo.addRow("Max Cached Elements", vdc.getMaxCost());
            mxInfo.print(out, engine, CollabReusable.getDefaultTextDecorator());
            CommonHtml.printTitleBoxEnd(out);

            // Syntax Highlight Cache Stats
            CommonHtml.printTitleBoxStart(out, "Syntax Cache");
            CommonHtml.printTitleBoxStartContent(out);
            DataTable syntaxCacheInfo = new DataTable();
            syntaxCacheInfo.addColumn(new DataColumn("Field"));
            syntaxCacheInfo.addColumn(new DataColumnFormatted("Value"));
            SyntaxColoringHtmlCache syntaxCache = CodeCollaborator.getInstance().getSyntaxHighlightCache();

            syntaxCacheInfo.addRow("Total Queries", syntaxCache.getCacheRequests());
            syntaxCacheInfo.addRow("Hit Rate", syntaxCache.getHitRate());
            syntaxCacheInfo.addRow("Cached Elements", syntaxCache.getCost());
            syntaxCacheInfo.addRow("Max Cached Elements", syntaxCache.getMaxCost());
            syntaxCacheInfo.print(out, engine, CollabReusable.getDefaultTextDecorator());
            CommonHtml.printTitleBoxEnd(out);

            // Line Ending Cache Stats
            CommonHtml.printTitleBoxStart(out, "Line Ending Cache");
            CommonHtml.printTitleBoxStartContent(out);
            DataTable lineEndingCacheInfo = new DataTable();
            lineEndingCacheInfo.addColumn(new DataColumn("Field"));
            lineEndingCacheInfo.addColumn(new DataColumnFormatted("Value"));
            ParseLinesCache lineEndingCache = CodeCollaborator.getInstance().getParseLinesCache();

            lineEndingCacheInfo.addRow("Total Queries", lineEndingCache.getCacheRequests());
            lineEndingCacheInfo.addRow("Hit Rate", lineEndingCache.getHitRate());
            lineEndingCacheInfo.addRow("Cached Elements", lineEndingCache.getCost());
            lineEndingCacheInfo.addRow("Max Cached Elements", lineEndingCache.getMaxCost());
            lineEndingCacheInfo.print(out, engine, CollabReusable.getDefaultTextDecorator());
            CommonHtml.printTitleBoxEnd(out);
        }

        /**
         * This method prints statistics for all differ/differ cache to tell user the statistics on "Server Statistics" tab
         *
         * @param out used to print the tab content
         */
        private void printServerStatistics(HtmlWriter out) throws IOException
        {
            CommonHtml.printTitleBoxStart(out, "Server Statistics");
            CommonHtml.printTitleBoxStartContent(out);
            // The three cache boxes are printed inside this outer box, so they appear nested under
            // the Server Statistics title.
            printStatistics(out);
            CommonHtml.printTitleBoxEnd(out);
            out.flush();
        }

        /**
         * This method prints Virtual Machine's memory information on "Virtual Memory" tab
         *
         * @param out used to print the tab content
         */
        private void printVMInformation(HtmlWriter out) throws IOException
        {
            // Virtual Machine Statistics
            CommonHtml.printTitleBoxStart(out, "VM Information");
            CommonHtml.printTitleBoxStartContent(out);
            // The figures come from the running JVM at print time, so they change on each page
            // load.
            Runtime runtime = Runtime.getRuntime();
            DataTable vmInfo = new DataTable();
            vmInfo.addColumn(new DataColumn("Label"));
            vmInfo.addColumn(new DataColumnFormatted("Value"));

            // Memory values are raw byte counts from Runtime. maxMemory is the heap limit, the
            // Used Memory row is fed totalMemory (the heap the JVM currently holds), and
            // freeMemory is the unused part of that total.
            vmInfo.addRow("Max Memory", runtime.maxMemory());
            vmInfo.addRow("Used Memory", runtime.totalMemory());
            vmInfo.addRow("Free Memory", runtime.freeMemory());
            // This is the processor count the JVM reports as available at this moment.
            vmInfo.addRow("Available Processors", runtime.availableProcessors());
            vmInfo.print(out, engine, CollabReusable.getDefaultTextDecorator());
            CommonHtml.printTitleBoxEnd(out);
            out.flush();
        }
    }

}
