/*
 * Estimates how much money code review saves, both monthly and annually, from figures an
 * administrator enters in an assumptions form, and lists usage statistics for reviews from the
 * last 30 days. The result is shown either as an HTML page or as a downloadable PDF. doInit builds
 * the form, taking its defaults from SystemGlobals. doAdminPageLoad copies the submitted or
 * default values into instance fields; when the request carries data-format=pdf, it returns a
 * PdfReportDecorator instead of saving them. print and printPdf both take their figures from
 * computeSavingsData and computeFunFactsData, which read those fields, so every output reflects
 * the values stored by the most recent doAdminPageLoad.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Joiner;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.draw.LineSeparator;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.report.chart.AbstractCollabChart;
import com.welvitro.ccollab.report.chart.ChartDefectCostSavings;
import com.welvitro.ccollab.report.chart.ChartTimeCostSavings;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputDouble;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputInteger;
import com.welvitro.pdf.PDFUtility;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * One instance holds both the form controls and the values last read from them. The report methods
 * and the inner PdfReportDecorator, which calls back into printPdf, therefore all work from that
 * shared per-instance state rather than from the request directly.
 */
public class AdminSavingsReport extends AbstractAdminWizardPage
{
    /**
     * Used only inside printPdf, to record a failed chart rendering or a DocumentException without
     * aborting the response.
     */
    private static final Log LOG = LogFactory.getLog(AdminSavingsReport.class);

    /**
     * A request whose data-format parameter equals "pdf" makes doAdminPageLoad return the PDF
     * download controller. getPrintableFormatUrl and the menu item built in printCalculations both
     * produce links carrying exactly this parameter and value pair.
     */
    private static final String PDF_COMMAND_TOKEN = "pdf";
    private static final String DATA_FORMAT_PARAMETER = "data-format";

    /**
     * Title, icon and tooltip of the PDF menu item that printCalculations attaches to its title
     * box.
     */
    private static final String PDF_COMMAND_TITLE = "PDF";
    private static final IconImage PDF_COMMAND_ICON = IconImage.PDF;
    private static final String PDF_COMMAND_TOOLTIP = "Download report in PDF format";

    /**
     * Path relative to the web context. printPdf turns it into a file on disk and reads the logo
     * from there; ImageIO.read throws an IOException when that file cannot be read, and the
     * exception leaves printPdf uncaught.
     */
    private static final String IMAGE_LOGO_PATH = "images/collaborator_logo_large.png";

    /**
     * Read once per page instance. It appears in the HTML heading and in the HTML label for
     * defects that escape development; the PDF uses the literal word Collaborator instead.
     */
    private final String PRODUCT_NAME = Product.current.getProductName();

    /**
     * US currency format, so 4750.0 prints as $4,750.00 and a NaN or infinite quotient prints
     * through the formatter's own symbols.
     */
    private final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance( Locale.US );
    /**
     * The default percent instance multiplies by 100 and shows no fraction digits, so 0.7917
     * prints as 79%.
     */
    private final NumberFormat percentFormatter = NumberFormat.getPercentInstance( Locale.US );

    /**
     * Share of escaped defects assumed to surface in QA. computeSavingsData charges the remaining
     * 0.2 at the customer rate when it forms weightedAvgCost.
     */
    final double bugFractionFoundInQA = 0.8; // 80%

    // data entry
    private int peoplePerReview;
    /**
     * doAdminPageLoad refills these on every load, passing each stored global as the default
     * argument. computeSavingsData, printCalculations and printPdf then read them, so a PDF shows
     * the values from the request that produced it even though those values are not saved.
     */
    private int defectsFoundPerReview;
    private double hoursSpentPerReviewPerPerson;
    private double hourlyLaborCost;
    private int reviewsPerMonth;

    private double devDefectCost;
    private double qaDefectCost;
    private double customerDefectCost;
    /**
     * Whole percent; computeSavingsData divides it by 100.0, so an entry of 20 becomes collabDelta
     * 0.2.
     */
    private int defectDiscoveryRateIncrease; // % more defects

    // entry controls
    private Form form;
    /**
     * Created once in doInit and kept as fields so that doAdminPageLoad can read them back. Each
     * one is also added to form, which printCalculations renders below the calculation tables.
     */
    private InputInteger numberOfPeoplePerReview;
    private InputInteger numberOfDefectsFoundPerReview;
    private InputDouble numberOfHoursSpentPerReviewPerPerson;
    private InputDouble laborCostPerHour;
    private InputInteger numberOfReviewsPerMonth;

    private InputDouble defectCostDev;
    private InputDouble defectCostQA;
    private InputDouble defectCostCustomer;
    private InputInteger defectDiscoveryRateIncreaseWithCollab;

    /**
     * Builds the assumptions form, with every input defaulting to the matching SystemGlobals
     * savings setting and a minimum of zero. The form is passed to addForm before its inputs are
     * attached, and the inputs are added in display order, so reordering the addInput calls
     * reorders the page.
     */
    public void doInit()
        throws CollabException
    {
        super.doInit();

        SystemGlobals globals = getEngine().getSystemGlobals();

        form = new Form();
        form.setName("assumptions");
        form.setSubmitTitle("Recalculate");
        addForm(form);

        // Added first so that it heads the list of inputs.
        InputHeader assumptionsHeader = new InputHeader("Assumptions");
        form.addInput(assumptionsHeader);

        numberOfPeoplePerReview = new InputInteger();
        numberOfPeoplePerReview.setName("numberOfPeoplePerReview");
        numberOfPeoplePerReview.setDefaultValue(globals.getSavingsReportPeoplePerReview());
        numberOfPeoplePerReview.setMinValue(0);
        numberOfPeoplePerReview.setTitle("Number of people per review");
        form.addInput(numberOfPeoplePerReview);

        numberOfDefectsFoundPerReview = new InputInteger();
        numberOfDefectsFoundPerReview.setName("numberOfDefectsFoundPerReview");
        numberOfDefectsFoundPerReview.setDefaultValue(globals.getSavingsReportDefectsFoundPerReview());
        numberOfDefectsFoundPerReview.setMinValue(0);
        numberOfDefectsFoundPerReview.setTitle("Number of defects found per review");
        form.addInput(numberOfDefectsFoundPerReview);

        // The decimal inputs get a width and maximum length of 10 characters, while the integer
        // inputs keep their default sizing.
        numberOfHoursSpentPerReviewPerPerson = new InputDouble();
        numberOfHoursSpentPerReviewPerPerson.setName("numberOfHoursSpentPerReviewPerPerson");
        numberOfHoursSpentPerReviewPerPerson.setDefaultValue(globals.getSavingsreportHoursSpentPerReviewPerPerson());
        numberOfHoursSpentPerReviewPerPerson.setMinValue(0.0);
        numberOfHoursSpentPerReviewPerPerson.setWidth(10);
        numberOfHoursSpentPerReviewPerPerson.setMaxLength(10);
        numberOfHoursSpentPerReviewPerPerson.setTitle("Number of hours spent per review per person");
        form.addInput(numberOfHoursSpentPerReviewPerPerson);

        laborCostPerHour = new InputDouble();
        laborCostPerHour.setName("laborCostPerHour");
        laborCostPerHour.setDefaultValue(globals.getSavingsReportHourlyLaborCost());
        laborCostPerHour.setMinValue(0.0);
        laborCostPerHour.setWidth(10);
        laborCostPerHour.setMaxLength(10);
        laborCostPerHour.setTitle("Labor cost per hour");
        form.addInput(laborCostPerHour);

        numberOfReviewsPerMonth = new InputInteger();
        numberOfReviewsPerMonth.setName("numberOfReviewsPerMonth");
        numberOfReviewsPerMonth.setDefaultValue(globals.getSavingsReportReviewsPerMonth());
        numberOfReviewsPerMonth.setMinValue(0);
        numberOfReviewsPerMonth.setTitle("Number of reviews per month");
        form.addInput(numberOfReviewsPerMonth);

        defectCostDev = new InputDouble();
        defectCostDev.setName("defectCostDev");
        defectCostDev.setDefaultValue(globals.getSavingsReportDevDefectCost());
        defectCostDev.setMinValue(0.0);
        defectCostDev.setWidth(10);
        defectCostDev.setMaxLength(10);
        defectCostDev.setTitle("Defect cost, discovered in Development");
        form.addInput(defectCostDev);

        defectCostQA = new InputDouble();
        defectCostQA.setName("defectCostQA");
        defectCostQA.setDefaultValue(globals.getSavingsReportQADefectCost());
        defectCostQA.setMinValue(0.0);
        defectCostQA.setWidth(10);
        defectCostQA.setMaxLength(10);
        defectCostQA.setTitle("Defect cost, discovered in QA");
        form.addInput(defectCostQA);

        defectCostCustomer = new InputDouble();
        defectCostCustomer.setName("defectCostCustomer");
        defectCostCustomer.setDefaultValue(globals.getSavingsReportCustomerDefectCost());
        defectCostCustomer.setMinValue(0.0);
        defectCostCustomer.setWidth(10);
        defectCostCustomer.setMaxLength(10);
        defectCostCustomer.setTitle("Defect cost, discovered by customer");
        form.addInput(defectCostCustomer);

        // The input's name differs from its field name. The code always reaches it through the
        // field, so only the form name identifies it within the form.
        defectDiscoveryRateIncreaseWithCollab = new InputInteger();
        defectDiscoveryRateIncreaseWithCollab.setName("collabDefectDiscoveryRateIncrease");
        defectDiscoveryRateIncreaseWithCollab.setDefaultValue(globals.getSavingsReportDefectDiscoveryRateIncrease());
        defectDiscoveryRateIncreaseWithCollab.setMinValue(0);
        defectDiscoveryRateIncreaseWithCollab.setTitle("% more defects found/fixed using Collaborator");
        form.addInput(defectDiscoveryRateIncreaseWithCollab);
    }

    /**
     * Reads every input into the instance fields before anything else, so both the HTML and the
     * PDF output use the current values. A PDF request returns early with a PdfReportDecorator,
     * which means values seen only in a PDF download are never written back. Otherwise the values
     * are saved only when fillFormSuccessful is true, and the method returns null.
     */
    protected Controller doAdminPageLoad(boolean fillFormSuccessful)
        throws CollabAdminChangeException
    {
        SystemGlobals globals = getEngine().getSystemGlobals();

        // Each read passes the corresponding stored global, which is the same value doInit used as
        // that input's default.
        peoplePerReview = numberOfPeoplePerReview.getIntValue(globals.getSavingsReportPeoplePerReview());
        defectsFoundPerReview =
            numberOfDefectsFoundPerReview.getIntValue(globals.getSavingsReportDefectsFoundPerReview());
        hoursSpentPerReviewPerPerson = numberOfHoursSpentPerReviewPerPerson.getDoubleValue(
            globals.getSavingsreportHoursSpentPerReviewPerPerson());
        hourlyLaborCost = laborCostPerHour.getDoubleValue(globals.getSavingsReportHourlyLaborCost());
        reviewsPerMonth = numberOfReviewsPerMonth.getIntValue(globals.getSavingsReportReviewsPerMonth());

        devDefectCost = defectCostDev.getDoubleValue(globals.getSavingsReportDevDefectCost());
        qaDefectCost = defectCostQA.getDoubleValue(globals.getSavingsReportQADefectCost());
        customerDefectCost = defectCostCustomer.getDoubleValue(globals.getSavingsReportCustomerDefectCost());
        defectDiscoveryRateIncrease = defectDiscoveryRateIncreaseWithCollab.getIntValue(
            globals.getSavingsReportDefectDiscoveryRateIncrease());

        // This check must come after the reads, so that printPdf sees the fresh values, and before
        // the save block, so that a download never changes the stored defaults.
        if (PDF_COMMAND_TOKEN.equals(getRequest().getParameter(DATA_FORMAT_PARAMETER)))
            return new PdfReportDecorator();

        // Writes all nine values back to SystemGlobals, so any form that doInit builds later
        // defaults to them.
        if (fillFormSuccessful)
        {
            globals.setSavingsReportPeoplePerReview(peoplePerReview);
            globals.setSavingsReportDefectsFoundPerReview(defectsFoundPerReview);
            globals.setSavingsReportHoursSpentPerReviewPerPerson(hoursSpentPerReviewPerPerson);
            globals.setSavingsReportHourlyLaborCost(hourlyLaborCost);
            globals.setSavingsReportReviewsPerMonth(reviewsPerMonth);

            globals.setSavingsReportDevDefectCost(devDefectCost);
            globals.setSavingsReportQADefectCost(qaDefectCost);
            globals.setSavingsReportCustomerDefectCost(customerDefectCost);
            globals.setSavingsReportDefectDiscoveryRateIncrease(defectDiscoveryRateIncrease);
        }

        return null;
    }

    /**
     * Prints the heading, then either a notice or the report sections. The guard uses the highest
     * review id: a null id or 0 counts as no reviews, and in that case no charts, calculations,
     * assumptions form or fun facts are printed at all.
     */
    protected void print( Wizard wizard, HtmlWriter out )
        throws IOException, CollabException
    {
        printHeader(out);

        ICollaboratorStoredProcedures storedProcs = getEngine().getImplData().getStoredProcedures();
        Number maxReviewId = storedProcs.queryMaxId("review");
        if(maxReviewId == null || maxReviewId.intValue() == 0)
        {
            CommonHtml.printTutorialBoxStart(out, false);
            out.print("<p><b>No reviews found!</b> You must have conducted at least one review for this " +
                    "report to return meaningful data.</p>");
            CommonHtml.printTutorialBoxEnd(out);
        }
        else
        {
            // Computed once and shared by the charts and the calculation tables, so both show
            // identical figures.
            Map<String, Double> savingsData = computeSavingsData();

            printCharts( out, savingsData );

            printCalculations( out, savingsData );

            // Fun facts come from separate engine queries and do not depend on the form values.
            printFunFacts(out);
        }
    }

    public String getPageTitle()
    {
        return "Savings Report";
    }

    public IconImage getIcon()
    {
        return IconImage.FORM_ADD;
    }

    public String getHelpContextToken()
    {
        return "admin-savings-report";
    }

    /**
     * Returns a reason string for a user who is not an administrator, and null for an
     * administrator.
     */
    public String getWhyNotEnabled( User currentUser )
    {
        if( !currentUser.isAdministrator() )
            return "Only Administrators can view the Savings Report page";

        return null;
    }

    /**
     * Produces the same self-link carrying data-format=pdf as the PDF menu item, so following it
     * leads doAdminPageLoad to return the PdfReportDecorator.
     */
    protected String getPrintableFormatUrl()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put( DATA_FORMAT_PARAMETER, PDF_COMMAND_TOKEN );
        return getUrlToSelf( params );
    }

    private void printHeader( HtmlWriter out )
        throws IOException
    {
        out.println( "<h2 class=\"workspace-header\">" + PRODUCT_NAME + " Savings Report</h2>" );
    }

    /**
     * Places the time-cost and defect-cost charts side by side in one table row, then adds a
     * second row spanning every chart column with the combined total. configureChart gives both
     * charts a fixed 400 by 300 pixel size with axis labels before their img elements are written.
     */
    private void printCharts( HtmlWriter out, Map<String, Double> savingsData )
        throws IOException
    {
        List<AbstractCollabChart> charts = Arrays.asList( configureChart( new ChartTimeCostSavings().setData(
            savingsData ) ),
            configureChart( new ChartDefectCostSavings().setData( savingsData ) ) );

        TitleBox box = new TitleBox( "Savings Over Prior Month" );
        box.printTitleBoxStart( out );

        out.println( "<center><table cellspacing=\"5\" border=\"0\"><tr>" );

        for( AbstractCollabChart chart : charts )
            out.print( "<td>" + chart.getImgElementForChart() + "</td>" );

        out.println( "</tr><tr>" );
        // The colspan follows the chart list size, so adding a chart to the list keeps the total
        // row spanning all of them.
        out.println( "<td style=\"padding: 20px;\" colspan=\"" + charts.size() + "\"><center>" );

        // The total adds the time savings and the defect-side figure. For example, 4750 + 6720 =
        // 11470 prints as $11,470.00 monthly and 11470 × 12 = 137640 as $137,640.00 annual.
        final double totalMonthlySavings =
            savingsData.get( "monthlyTimeSavings" ) + savingsData.get( "uncaughtDefectsCostPerMonth" );

        // The heading colour comes from the current user's theme, taken from its workspace text
        // colour.
        out.println( "<h1 style=\"color: " +
            userCurrent.getWebUITheme().getWindowParts().getWorkspaceTextColor() + "\">" +
            "TOTAL SAVINGS &mdash; MONTHLY: " +
            currencyFormatter.format( totalMonthlySavings ) +
            " ANNUAL: " + currencyFormatter.format( totalMonthlySavings * 12 ) + "</h1>" );

        out.println( "</center></td></tr></table></center>" );

        box.printTitleBoxEnd( out );
    }

    /**
     * Prints two tables and then the assumptions form, all inside one title box whose menu offers
     * the PDF link. Most figures come from savingsData, but the per-defect and per-review rows
     * divide by the instance fields defectsFoundPerReview and reviewsPerMonth. A zero in either
     * field makes those quotients infinite or NaN, and they are formatted as such.
     */
    private void printCalculations( HtmlWriter out, Map<String, Double> savingsData )
        throws IOException
    {
        TitleBox box = new TitleBox( "Calculations and Assumptions" );

        Map<String, String> params = new HashMap<String, String>();
        params.put( DATA_FORMAT_PARAMETER, PDF_COMMAND_TOKEN );
        TitleBox.MenuItem item = new TitleBox.MenuItem( PDF_COMMAND_TITLE, PDF_COMMAND_ICON,
            PDF_COMMAND_TOOLTIP, getUrlToSelf( params ) );
        box.addMenuItem( item );

        box.printTitleBoxStart( out );
        out.print( "<center>" );

        out.println( "<table id=\"calculationsTableTime\" class=\"PromptTableSavingReports calculationsTable\" cellspacing=\"0\" cellpadding=\"0\"><tbody>" );
        out.println( "<tr><td class=\"SectionDivider First\" colspan=\"3\"><h3>Calculations &mdash; Spend Less Time on Reviews</h3></td></tr>" );
        out.println( "<tr><th>Process</th><td>Old</td><td>Collaborator</td>" );
        // Two decimals; with the sample inputs from computeSavingsData this prints 6.00 for the
        // old process and 1.25 for Collaborator.
        out.println( "<tr><th>Total hours spent per review (all participants)</th><td>" +
            String.format( "%.2f", savingsData.get( "totalReviewHours" ) ) + "</td><td>" +
            String.format( "%.2f", savingsData.get( "totalReviewHoursCollab" ) ) + "</td></tr>" );

        // Example: 6 / 6 = 1.00 hour per defect for the old process, against 1.25 / 6 ≈ 0.21 for
        // Collaborator.
        out.println( "<tr><th>Average time to find one defect (hours)</th><td>" +
            String.format( "%.2f", savingsData.get( "totalReviewHours" ) / defectsFoundPerReview ) + "</td><td>" +
            String.format( "%.2f", savingsData.get( "totalReviewHoursCollab" ) / defectsFoundPerReview ) +
            "</td></tr>" );

        out.println( "<tr><th>Cost to find defects</th><td>" + currencyFormatter.format( savingsData.get(
            "totalTimeCost" ) )
            + "</td><td>" + currencyFormatter.format( savingsData.get( "totalTimeCostCollab" ) ) + "</td></tr>" );

        // The product defectsFoundPerReview * reviewsPerMonth is an int computed before the
        // division. Example: 6000 / (6 × 20) = $50.00 and 1250 / 120 = $10.42.
        out.println( "<tr><th>Cost per defect</th><td>" + currencyFormatter.format(
            savingsData.get( "totalTimeCost" ) / ( defectsFoundPerReview * reviewsPerMonth ) )
            + "</td><td>" + currencyFormatter.format( savingsData.get( "totalTimeCostCollab" ) /
            ( defectsFoundPerReview * reviewsPerMonth ) ) + "</td></tr>" );

        out.println( "<tr><th><b>MONTHLY COST SAVINGS</b></th><td colspan=\"2\">" +
            currencyFormatter.format( savingsData.get( "monthlyTimeSavings" ) ) + "</td></tr>" );
        out.println( "<tr><th><b>ANNUAL COST SAVINGS</b></th><td colspan=\"2\">" +
            currencyFormatter.format( savingsData.get( "monthlyTimeSavings" ) * 12 ) + "</td></tr>" );
        // Example: 1 − 1250 / 6000 ≈ 0.79, which prints as 79%. The time-savings row below uses
        // hours instead of cost. Both costs multiply the hours by the same labour rate and reviews
        // per month, so the two percentages agree, up to rounding, whenever those two inputs are
        // nonzero.
        out.println( "<tr><th><b>Percent Cost Savings</b></th><td>" +
            percentFormatter.format( 1 - ( savingsData.get( "totalTimeCostCollab" ) /
                savingsData.get( "totalTimeCost" ) ) ) +
            "</td></tr>" );
        out.println( "<tr><th><b>Percent Time Savings</b></th><td>" +
            percentFormatter.format( 1 - ( savingsData.get( "totalReviewHoursCollab" ) /
                savingsData.get( "totalReviewHours" ) ) ) +
            "</td></tr>" );
        out.println( "</tbody></table>" );


        // The value in this row is defectsFoundPerReview × collabDelta, for example 6 × 0.2 ≈ 1.2
        // defects per review. It is concatenated as a raw double rather than passed through a
        // formatter.
        final String bugsThatMakeItToQAWithoutCollab = "Bugs that make it to QA/Customer without " +
            PRODUCT_NAME;
        out.println( "<table id=\"calculationsTableDefects\" class=\"PromptTableSavingReports calculationsTable\" cellspacing=\"0\" cellpadding=\"0\"><tbody>" );
        out.println( "<tr><td class=\"SectionDivider First\" colspan=\"2\"><h3>Calculations &mdash; Find More Defects in Dev</h3></td></tr>" );
        out.println( "<tr><th>" + bugsThatMakeItToQAWithoutCollab + "</th><td>" +
            defectsFoundPerReview * savingsData.get( "collabDelta" ) + "</td></tr>" );
        // Example: 0.8 × $100 + 0.2 × $1000 = $280.00.
        out.println( "<tr><th>Weighted Average Cost to find and fix a defect</th><td>" +
            currencyFormatter.format( savingsData.get( "weightedAvgCost" ) ) + "</td></tr>" );
        // Example: 6720 / 20 = $336.00 per review. This equals weightedAvgCost × defects ×
        // collabDelta, the same figure the PDF shows as the per-review cost.
        out.println( "<tr><th>Cost to find and fix additional defects per review</th><td>" +
            currencyFormatter.format( savingsData.get( "uncaughtDefectsCostPerMonth" ) /
            reviewsPerMonth ) + "</td></tr>" );
        out.println( "<tr><th>Monthly cost to find and fix bugs that progress beyond Dev</th><td>" +
            currencyFormatter.format( savingsData.get( "uncaughtDefectsCostPerMonth" ) )
            + "</td></tr>" );

        // On the defect side the monthly savings is the whole uncaughtDefectsCostPerMonth, with no
        // Collaborator-side cost subtracted from it.
        out.println( "<tr><th><b>MONTHLY COST SAVINGS</b></th><td colspan=\"2\">" +
            currencyFormatter.format( savingsData.get( "uncaughtDefectsCostPerMonth" ) ) + "</td></tr>" );
        out.println( "<tr><th><b>ANNUAL COST SAVINGS</b></th><td colspan=\"2\">" +
            currencyFormatter.format( savingsData.get( "uncaughtDefectsCostPerMonth" ) * 12 ) + "</td></tr>" );

        out.println( "</tbody></table>" );

        // Renders the form built in doInit inside the same title box, after both tables, using the
        // calculationsTable style class, so the Recalculate button sits next to the figures it
        // changes.
        form.printAsLongForm( this, out, true, false, "calculationsTable" );

        out.print( "</center>" );
        box.printTitleBoxEnd( out );
    }

    /**
     * Renders the map from computeFunFactsData as paragraphs. User display names are HTML-encoded
     * with ESAPI, while counts and formatted numbers come from this class and are concatenated
     * directly. The most-defects line appears only when the map holds maxDefects, which is set
     * only for a positive count. The most-recent-defect line appears only when a defect id exists.
     */
    private void printFunFacts( HtmlWriter out )
        throws IOException
    {
        Map<String, String> funFactsMap = computeFunFactsData();

        TitleBox box = new TitleBox( "Fun Facts" );
        box.printTitleBoxStart( out );

        out.println( "<p><i>These statistics are gathered for reviews created within the previous 30 days.</i></p>" );
        // When no comments were found, the user list is the joined empty list followed by the tie
        // marker, and the count is 0.
        out.println( "<p>&raquo; User with most number of comments: <b>"
                + ESAPI.encoder().encodeForHTML( funFactsMap.get("maxCommentsUserList") ) + " (" + funFactsMap.get("maxComments") + ")</b></p>" );
        if(funFactsMap.get("maxDefects") != null)
        {
        out.println( "<p>&raquo; User who found the most defects: <b>"
                + ESAPI.encoder().encodeForHTML( funFactsMap.get("maxDefectsUserList") ) + " (" + funFactsMap.get("maxDefects") + ")</b></p>" );
        }
        out.println( "<p>&raquo; Number of reviews created: <b>" + funFactsMap.get("reviews") + "</b></p>" );
        out.println( "<p>&raquo; Average number of defects found per day: <b>"
                + funFactsMap.get("defectsFoundPerDay") + "</b></p>" );
        out.println( "<p>&raquo; Chance that a review found a defect: <b>"
                + funFactsMap.get("reviewFoundDefect") + "</b></p>" );
        out.println( "<p>&raquo; Number of hours spent on reviews: <b>"
                + funFactsMap.get("reviewActivityHours") + "</b></p>" );
        out.println( "<p>&raquo; Number of hours saved: <b>" + funFactsMap.get("hoursSavedFromDefects") + "</b></p>" );
        if(funFactsMap.containsKey("lastDefectCreator"))
        {
            out.println( "<p>&raquo; User who found the most recent defect: <b>"
                    + ESAPI.encoder().encodeForHTML( funFactsMap.get("lastDefectCreator") ) + "</b></p>" );
        }
        out.println( "<p>&raquo; Number of non-defect comments: <b>" + funFactsMap.get("comments") + "</b></p>" );

        box.printTitleBoxEnd(out);
    }

    /**
     * Compute savings data based on user's input from the calculator section
     * and store it into Map
     *
     * @return Map of savings data with values and the following keys:
     * <p><ul>
     *     <li>totalReviewHours</li>
     *     <li>totalReviewHoursCollab</li>
     *     <li>totalTimeCost</li>
     *     <li>totalTimeCostCollab</li>
     *     <li>monthlyTimeSavings</li>
     *     <li>collabDelta</li>
     *     <li>weightedAvgCost</li>
     *     <li>uncaughtDefectsCostPerMonth</li>
     * </ul></p>
     */
    private Map<String, Double> computeSavingsData()
    {
        // Each value is read back with get inside this method, so every put must come before its
        // first use. Example with 4 people, 1.5 hours each, 6 defects, $50 per hour, 20 reviews, a
        // 20% increase, QA cost $100 and customer cost $1000: the results are 6, 1.25, 6000, 1250,
        // 4750, 0.2, 280 and 6720 for the keys in the order listed above.
        Map<String, Double> savingsData = new HashMap<String, Double>();

        // pre Collaborator figures
        savingsData.put( "totalReviewHours", hoursSpentPerReviewPerPerson *
            peoplePerReview );

        // The Collaborator hour figure depends only on defects per review, not on the people or
        // hours entered; 6 defects give 6 / 4.8 = 1.25 hours. Dividing the int by a double literal
        // keeps the fraction.
        savingsData.put( "totalReviewHoursCollab", defectsFoundPerReview / 4.8 );
        savingsData.put( "totalTimeCost", savingsData.get( "totalReviewHours" ) *
            hourlyLaborCost *
            reviewsPerMonth );
        savingsData.put( "totalTimeCostCollab", savingsData.get( "totalReviewHoursCollab" )
            * hourlyLaborCost *
            reviewsPerMonth );

        // This can be negative. For example, 1 person spending 0.5 hours with 6 defects gives 0.5
        // old hours against 1.25 Collaborator hours.
        savingsData.put( "monthlyTimeSavings", savingsData.get( "totalTimeCost" )
            - savingsData.get( "totalTimeCostCollab" ) );

        savingsData.put( "collabDelta", defectDiscoveryRateIncrease / 100.0 );
        // Example: 0.8 × 100 + 0.2 × 1000 = 280.
        savingsData.put( "weightedAvgCost", bugFractionFoundInQA * qaDefectCost +
            ( 1 - bugFractionFoundInQA ) * customerDefectCost );
        // Example: 280 × (6 × 0.2) × 20 = 6720. devDefectCost never enters this calculation; it is
        // only displayed and saved.
        savingsData.put( "uncaughtDefectsCostPerMonth", savingsData.get( "weightedAvgCost" ) *
            ( defectsFoundPerReview * savingsData.get( "collabDelta" ) ) * reviewsPerMonth );

        return savingsData;
    }


    /**
     * Gathers statistics for reviews found between 30 days ago and now, and returns them as
     * preformatted strings keyed for printFunFacts and printPdf. The reviews are loaded once, and
     * the comment and defect lists, the per-user counts with ties, and the share of reviews with
     * defects are all derived from them. Activity hours come from a separate engine query, and the
     * latest-defect creator from the highest defect id.
     */
    private Map<String, String> computeFunFactsData() throws IOException
    {
        Map<String, String> funFactsMap = new HashMap<String, String>();
        Engine engine = getEngine();
        ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();

        Date now = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime( now );
        // Calendar.add carries across month and year boundaries, so the window is always exactly
        // 30 days, whatever the current date.
        cal.add( Calendar.DAY_OF_MONTH, -30 ); // 30 days ago from this date
        Date thirtyDaysAgo = cal.getTime();

        // get all reviews created within the previous 30 days
        Review[] reviews = engine.reviewsFind( 300000, thirtyDaysAgo, now, null );

        // get all comments within the selected reviews
        List<Comment> comments = new LinkedList<Comment>();
        // Keeps only comments of type USER_COMMENT or FILE_ANNOTATION. Both the most-comments
        // statistic and the non-defect comment total count this filtered list.
        for( Review r : reviews )
        {
            for( Comment c : r.getComments() )
            {
                if( c.getType() == CommentType.USER_COMMENT || c.getType() == CommentType.FILE_ANNOTATION )
                    comments.add( c );
            }
        }

        // Defects come from the same reviews, so the defect counts, defects per day and hours
        // saved all cover the same window as the comments.
        List<Defect> defects = new LinkedList<Defect>();
        for( Review r : reviews )
        {
            defects.addAll( r.getDefects() );
        }

        // find out user with the most number of comments
        Map<User, Integer> userCommentNumberMap = new HashMap<User, Integer>();

        // Counts per creator in a HashMap, so creators that compare equal as User keys share one
        // count.
        for( Comment c : comments )
        {
            User commentCreator = c.getCreator();
            if( userCommentNumberMap.keySet().contains( commentCreator ) )
            {
                userCommentNumberMap.put( commentCreator, userCommentNumberMap.get( commentCreator ) + 1 );
            }
            else
            {
                userCommentNumberMap.put( commentCreator, 1 );
            }
        }

        // find out max comments value and store all users with this value (because it can have multiple such users)
        List<String> maxCommentUserNames = new LinkedList<String>();
        int maxComments = 0;

        // The first entry seeds the maximum, an equal count adds a tied name, and a larger count
        // replaces the list. entry.getValue() is unboxed against the int maximum, so the
        // comparisons are numeric. Example: A=3, B=5, C=5 gives [B, C], though HashMap iteration
        // order decides which tied name comes first.
        for( Map.Entry<User, Integer> entry : userCommentNumberMap.entrySet() )
        {
            if( maxCommentUserNames.isEmpty() )
            {
                // currently there are no users, so add the 1st one from the map
                maxCommentUserNames.add( entry.getKey().getDisplayName() );
                maxComments = entry.getValue();
            }
            else
            {
                if( entry.getValue() == maxComments )
                {
                    maxCommentUserNames.add( entry.getKey().getDisplayName() );
                }
                else if( entry.getValue() > maxComments )
                {
                    maxCommentUserNames.clear();
                    maxCommentUserNames.add( entry.getKey().getDisplayName() );
                    maxComments = entry.getValue();
                }
            }
        }

        // A single name stands alone; otherwise the names are joined with ", " and followed by "
        // [tie]", giving for example "B, C [tie]".
        String maxCommentsUserList = maxCommentUserNames.size() == 1 ? maxCommentUserNames.get( 0 ) :
        Joiner.on( ", " ).join( maxCommentUserNames ) + " [tie]";

        // find out user with the most number of defects created
        Map<User, Integer> userDefectNumberMap = new HashMap<User, Integer>();

        // Same counting as for comments, keyed by each defect's creator.
        for( Defect d : defects )
        {
            User defectCreator = d.getCreator();
            if( userDefectNumberMap.keySet().contains( defectCreator ) )
            {
                userDefectNumberMap.put( defectCreator, userDefectNumberMap.get( defectCreator ) + 1 );
            }
            else
            {
                userDefectNumberMap.put( defectCreator, 1 );
            }
        }

        // find out max defects value and store all users with this value (because it can have multiple such users)
        List<String> maxDefectUserNames = new LinkedList<String>();
        int maxDefects = 0;

        // Same maximum-with-ties logic as for comments, applied to the defect counts.
        for( Map.Entry<User, Integer> entry : userDefectNumberMap.entrySet() )
        {
            if( maxDefectUserNames.isEmpty() )
            {
                // currently there are no users, so add the 1st one from the map
                maxDefectUserNames.add( entry.getKey().getDisplayName() );
                maxDefects = entry.getValue();
            }
            else
            {
                if( entry.getValue() == maxDefects )
                {
                    maxDefectUserNames.add( entry.getKey().getDisplayName() );
                }
                else if( entry.getValue() > maxDefects )
                {
                    maxDefectUserNames.clear();
                    maxDefectUserNames.add( entry.getKey().getDisplayName() );
                    maxDefects = entry.getValue();
                }
            }
        }

        String maxDefectsUserList = maxDefectUserNames.size() == 1 ? maxDefectUserNames.get( 0 ) :
            Joiner.on( ", " ).join( maxDefectUserNames ) + " [tie]";

        // compute number of reviews with at least one defect
        int reviewsWithDefects = 0;
        // The number of reviews with at least one defect becomes the numerator of
        // reviewFoundDefect.
        for( Review r : reviews )
        {
            if( r.getDefects().size() > 0 )
            {
                reviewsWithDefects++;
            }
        }

        // The arithmetic reduces to the returned total divided by 3600, so 7200 becomes 2.00 after
        // formatting.
        double reviewActivityHours = ( engine.
            activityTotalDuration( thirtyDaysAgo, now,
                'R' ).longValue() * 1000D ) / ( 60 * 60 * 1000D );

        // estimated at 7 hours saved per defect
        long hoursSavedFromDefects = defects.size() * 7;

        funFactsMap.put( "maxCommentsUserList", maxCommentsUserList );
        funFactsMap.put( "maxComments", String.valueOf( maxComments ) );
        funFactsMap.put( "maxDefectsUserList", String.valueOf( maxDefectsUserList ) );
        // Left out when no defects exist, and both printFunFacts and printPdf check for its
        // presence before printing the most-defects line.
        if( maxDefects > 0 )
            funFactsMap.put( "maxDefects", String.valueOf( maxDefects ) );
        funFactsMap.put( "reviews", String.valueOf( reviews.length ) );
        // Example: 45 defects / 30 = 1.50 per day.
        funFactsMap.put( "defectsFoundPerDay", String.format( "%.2f", ( defects.size() / 30D ) ) );
        funFactsMap.put( "reviewActivityHours", String.format( "%.2f", reviewActivityHours ) );
        // Example: 3 of 12 reviews gives 25%. With no reviews, 0.0 / 0 is NaN and is formatted as
        // such.
        funFactsMap.put( "reviewFoundDefect", percentFormatter.format( (double)reviewsWithDefects/reviews.length ) );
        funFactsMap.put( "hoursSavedFromDefects", String.valueOf( hoursSavedFromDefects ) );
        // Uses the highest defect id in the whole database, not one limited to the 30-day window.
        // When there is no id, the key stays absent and the line is hidden.
        Number maxDefectId = storedProcs.queryMaxId("defect");
        if(maxDefectId != null)
        {
            Defect latestDefect = engine.loadEngineObjectById(Defect.class, storedProcs.queryMaxId("defect").intValue());
            funFactsMap.put( "lastDefectCreator", latestDefect.getCreator().getDisplayName() );
        }
        funFactsMap.put( "comments", String.valueOf( comments.size() ) );

        return funFactsMap;
    }

    /**
     * Fixes every chart at 400 by 300 pixels with axis labels. Returning the same chart lets
     * printCharts configure it inline; printPdf renders at the same size itself.
     */
    private AbstractCollabChart configureChart( AbstractCollabChart chart )
    {
        chart.setChartHeightInPixels( 300 );
        chart.setChartWidthInPixels( 400 );
        chart.setHasAxisLabels( true );
        return chart;
    }

    /**
     * Returned from doAdminPageLoad for PDF requests. As an inner class it reaches the enclosing
     * page's fields and printPdf, so the download uses the values read during that load. It
     * supplies the file name SavingsReport.pdf and the application/pdf MIME type, and returns
     * false for isUserActivityUpdatedOnLoad.
     */
    private class PdfReportDecorator extends AttachmentController
    {
        public String getFilename()
        {
            return "SavingsReport.pdf";
        }

        public String getMimeType()
        {
            return "application/pdf";
        }

        public boolean isUserActivityUpdatedOnLoad()
        {
            return false;
        }

        public void emitResponse()
            throws IOException, CollabException
        {
            // printPdf writes the finished document to this stream and also flushes and closes it.
            ServletOutputStream outputStream = getResponse().getOutputStream();

            printPdf( outputStream );
        }
    }

    /**
     * Builds the whole PDF in memory and copies it to the servlet stream only after
     * document.close. A DocumentException, which is only logged, therefore sends none of the
     * document's bytes. Other IOExceptions, such as a failed logo read or an error from
     * computeFunFactsData, propagate to the caller. The sections run in order: header,
     * return-on-investment charts with totals, the calculations table, then fun facts.
     */
    private void printPdf( ServletOutputStream out ) throws IOException
    {
        try( ByteArrayOutputStream baos = new ByteArrayOutputStream() )
        {
            //do computing
            Map<String, Double> savingsData = computeSavingsData();

            //create pdf doc in portrait mode
            Document document = PDFUtility.openPortraitDocument( baos );

            //create tab1 with header columns
            {
                // Two equal columns. The logo cell spans two rows of the left column, so the
                // report name and the time period stack on the right.
                PdfPTable headerTable = new PdfPTable( 2 );
                headerTable.setWidthPercentage( 100 );
                headerTable.setWidths( new int[] { 50, 50 } );

                //------ logo image
                BufferedImage logoImage = ImageIO.read(
                        new File( CollabReusable
                                .getPathOnDisk( CollabReusable.getContextPath() + IMAGE_LOGO_PATH ) ) );

                // The decoded logo is written back as PNG bytes for Image.getInstance. The
                // PdfPCell constructor's true argument scales the image to fit its cell.
                ByteArrayOutputStream baosLogo = new ByteArrayOutputStream();
                ImageIO.write( logoImage, "png", baosLogo );
                Image logo = Image.getInstance( baosLogo.toByteArray() );

                PdfPCell logoCell = new PdfPCell( logo, true );
                logoCell.setRowspan( 2 );
                logoCell.setBorder( PdfPCell.NO_BORDER );
                logoCell.setPaddingRight( 20F );
                headerTable.addCell( logoCell );

                //------ report name
                PdfPCell reportNameCell =
                        PDFUtility.createCell( PDFUtility.createH1Text( "Savings Report", Element.ALIGN_CENTER ) );
                reportNameCell.setBorder( Rectangle.BOTTOM );
                reportNameCell.setBorderColor( Color.blue );
                headerTable.addCell( reportNameCell );

                //------ time period
                SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy" );

                Date endDate = new Date();

                // The period shown is one calendar month back from now, using Calendar.MONTH,
                // whereas the fun facts use a 30-day window.
                Calendar cal = Calendar.getInstance();
                cal.setTime( endDate );
                cal.add( Calendar.MONTH, -1 );
                Date startDate = cal.getTime();

                PdfPCell timePeriodCell =
                        PDFUtility.createCell( PDFUtility.createH3Text( sdf.format( startDate )
                                + " - " + sdf.format( endDate ), Element.ALIGN_CENTER ) );
                timePeriodCell.setBorder( Rectangle.TOP );
                timePeriodCell.setBorderColor( Color.blue );
                headerTable.addCell( timePeriodCell );

                document.add( headerTable );
            }

            //create fonts
            Font fontH2BoldUnderlined = FontFactory.getFont( FontFactory.TIMES_ROMAN, 12, Font.BOLD | Font.UNDERLINE );
            Font fontH3BoldUnderlined = FontFactory.getFont( FontFactory.TIMES_ROMAN, 10, Font.BOLD | Font.UNDERLINE );
            // Red marks the old-process headings, blue the Collaborator headings, and green bold
            // every savings total.
            Font fontRed = FontFactory.getFont( FontFactory.TIMES_ROMAN, 10, Font.BOLD );
            fontRed.setColor( Color.red );
            Font fontBlue = FontFactory.getFont( FontFactory.TIMES_ROMAN, 10, Font.BOLD );
            fontBlue.setColor( Color.blue );
            Font fontGreenBold = FontFactory.getFont( FontFactory.TIMES_ROMAN, 10, Font.BOLD );
            fontGreenBold.setColor( new Color( 34, 177, 76 ) );

            //Return on investment
            Paragraph returnOnInvestParag = PDFUtility.createH2Text( "RETURN ON INVESTMENT", Element.ALIGN_CENTER,
                    fontH2BoldUnderlined );
            document.add( returnOnInvestParag );
            {
                // Three columns at 35/30/35 percent, filled in add order: time chart, totals
                // subtable, defect chart.
                PdfPTable chartTable = new PdfPTable( 3 );
                chartTable.setWidthPercentage( 100 );
                chartTable.setWidths( new int[] { 35, 30, 35 } );

                //---- Time chart
                try
                {
                    // Rendered at the same 400 by 300 size that configureChart gives the HTML
                    // charts. A failing ImageIO.write is caught by the handler below.
                    java.awt.image.BufferedImage timeChartBufferedImage =
                            new ChartTimeCostSavings().setData( savingsData ).createJFreeChart().createBufferedImage( 400, 300 );

                    ByteArrayOutputStream bas = new ByteArrayOutputStream();
                    ImageIO.write( timeChartBufferedImage, "png", bas );
                    Image timeChartImage = Image.getInstance( bas.toByteArray() );

                    PdfPCell timeChartCell = new PdfPCell( timeChartImage, true );
                    timeChartCell.setBorder( PdfPCell.NO_BORDER );
                    chartTable.addCell( timeChartCell );

                    // Clears the default cell border before the subtable is added through addCell,
                    // so the cell wrapping that subtable has no border.
                    chartTable.getDefaultCell().setBorder( PdfPCell.NO_BORDER );
                    //---- totals for Time chart Savings (add sub table)
                    PdfPTable subChartTable = new PdfPTable( 2 );
                    {
                        // Layout: a title spanning both columns, then the monthly time and defect
                        // values, a "monthly" label spanning both, the annual values, and an
                        // "annually (projected)" label. The left value cells carry a right border
                        // that divides the columns. Example: $4,750.00 | $6,720.00 monthly and
                        // $57,000.00 | $80,640.00 annually.
                        subChartTable.setWidthPercentage( 100 );
                        subChartTable.setWidths( new int[] { 50, 50 } );
                        //Total Savings title cell
                        Paragraph totalSavingsParag =
                            PDFUtility.createH3Text( "Total Savings", Element.ALIGN_CENTER, fontH3BoldUnderlined );
                        totalSavingsParag.getFont().setStyle( Font.UNDERLINE );
                        PdfPCell totalTitleCell = PDFUtility.createCell( totalSavingsParag, Rectangle.NO_BORDER );
                        totalTitleCell.setPaddingBottom( 15F );
                        totalTitleCell.setColspan( 2 );
                        subChartTable.addCell( totalTitleCell );

                        //monthly total savings values
                        subChartTable
                            .addCell( PDFUtility.createCell( PDFUtility.createText( currencyFormatter
                                .format( savingsData.get( "monthlyTimeSavings" ) ),
                                Element.ALIGN_CENTER, fontGreenBold ), Rectangle.RIGHT ) );
                        subChartTable
                            .addCell( PDFUtility.createCell( PDFUtility.createText( currencyFormatter
                                .format( savingsData.get( "uncaughtDefectsCostPerMonth" ) ),
                                Element.ALIGN_CENTER, fontGreenBold ), Rectangle.NO_BORDER ) );

                        //monthly total savings title cell
                        PdfPCell monthlyTitleCell = PDFUtility.createCell( "monthly", Element.ALIGN_CENTER, Rectangle.NO_BORDER );
                        monthlyTitleCell.setColspan( 2 );
                        monthlyTitleCell.setPaddingBottom( 15F );
                        subChartTable.addCell( monthlyTitleCell );

                        //annually total savings values
                        subChartTable
                            .addCell( PDFUtility.createCell( PDFUtility.createText( currencyFormatter
                                .format( savingsData.get( "monthlyTimeSavings" ) * 12 ),
                                Element.ALIGN_CENTER, fontGreenBold ), Rectangle.RIGHT ) );
                        subChartTable
                            .addCell( PDFUtility.createCell( PDFUtility.createText( currencyFormatter
                                .format( savingsData.get( "uncaughtDefectsCostPerMonth" ) * 12 ),
                                Element.ALIGN_CENTER, fontGreenBold ), Rectangle.NO_BORDER ) );

                        //annually total savings title cell
                        Paragraph pAnnually = new Paragraph( "annually\n(projected)", PDFUtility.FONT_NORMAL_10 );
                        pAnnually.setAlignment( Element.ALIGN_CENTER );
                        pAnnually.setLeading( 10 );
                        PdfPCell annualTitleCell = PDFUtility.createCell( pAnnually, Rectangle.NO_BORDER );
                        annualTitleCell.setColspan( 2 );
                        subChartTable.addCell( annualTitleCell );

                        subChartTable.getDefaultCell().setBorder( PdfPCell.NO_BORDER );
                    }
                    chartTable.addCell( subChartTable );

                    //---- Defect chart
                    java.awt.image.BufferedImage defectChartBufferedImage =
                            new ChartDefectCostSavings().setData( savingsData ).createJFreeChart().createBufferedImage( 400, 300 );

                    bas = new ByteArrayOutputStream();
                    ImageIO.write( defectChartBufferedImage, "png", bas );
                    Image defectChartImage = Image.getInstance( bas.toByteArray() );

                    PdfPCell defectChartCell = new PdfPCell( defectChartImage, true );
                    defectChartCell.setBorder( PdfPCell.NO_BORDER );
                    chartTable.addCell( defectChartCell );

                    // The chart table is added only after both charts render. After an IOException
                    // the whole block is skipped and logged, while the heading already added stays
                    // in the document.
                    document.add( chartTable );
                }
                catch( java.io.IOException e )
                {
                    LOG.error( "Error during computing charts", e );
                }
            }
            //adding separator between the blocks and adding new line
            document.add( Chunk.NEWLINE );
            // The same separator object is added again before the fun facts.
            LineSeparator separator = new LineSeparator();
            separator.setLineColor( Color.blue );
            document.add( separator );

            //Calculations
            Paragraph calculatorsParag = PDFUtility.createH2Text( "CALCULATIONS", Element.ALIGN_CENTER,
                    fontH2BoldUnderlined );
            calculatorsParag.setSpacingAfter( 10F );
            document.add( calculatorsParag );
            {
                // Six columns: label, old and Collaborator for the time side, then the same three
                // for the defect side. Cells fill row by row and spans count toward the six. Each
                // block adds a multiple of six except the last two total rows, which give three
                // each and share one row, so adding or removing a cell shifts every cell after it.
                PdfPTable calculatorTable = new PdfPTable( 6 );
                calculatorTable.setWidthPercentage( 100 );
                calculatorTable.setWidths( new int[] { 23, 14, 14, 23, 13, 13 } );

                {//--- Table title and cost blocks
                    // Header row: an empty corner followed by the Old Process and Collaborator
                    // headings on each side, all with a bottom border.
                    PdfPCell emptyCell =
                        PDFUtility.createCell( PDFUtility.createText( "", Element.ALIGN_CENTER, fontRed ),
                            Rectangle.BOTTOM );
                    calculatorTable.addCell( emptyCell );

                    PdfPCell timeCostsCell =
                        PDFUtility.createCell( PDFUtility.createText( "Old Process", Element.ALIGN_CENTER,
                            fontRed ), Rectangle.BOTTOM );
                    calculatorTable.addCell( timeCostsCell );

                    PdfPCell timeCostsCell2 =
                        PDFUtility.createCell( PDFUtility.createText( "Collaborator", Element.ALIGN_CENTER,
                            fontBlue ), Rectangle.BOTTOM );
                    calculatorTable.addCell( timeCostsCell2 );

                    PdfPCell defectCostsCell = PDFUtility.createCell( "", Element.ALIGN_CENTER, Rectangle.BOTTOM );
                    calculatorTable.addCell( defectCostsCell );

                    PdfPCell defectCostsCell2 =
                        PDFUtility.createCell( PDFUtility.createText( "Old Process", Element.ALIGN_CENTER,
                            fontRed ), Rectangle.BOTTOM );
                    calculatorTable.addCell( defectCostsCell2 );

                    PdfPCell defectCostsCell3 =
                        PDFUtility.createCell( PDFUtility.createText( "Collaborator", Element.ALIGN_CENTER,
                            fontBlue ), Rectangle.BOTTOM );
                    calculatorTable.addCell( defectCostsCell3 );
                }

                {//---- People Row

                    // The same peoplePerReview appears under both headings. The right border on
                    // the Collaborator cell closes the time side, and the defect side of this row
                    // is a section heading spanning three columns.
                    calculatorTable.addCell( PDFUtility.createCell( "People/Review", Element.ALIGN_LEFT,
                        Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell( String.valueOf( peoplePerReview ),
                        Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell( String.valueOf( peoplePerReview ),
                        Element.ALIGN_CENTER, Rectangle.RIGHT ) );

                    PdfPCell newDefectCell =
                        PDFUtility.createCell( PDFUtility.createBoldText( "Additional Defects",
                            Element.ALIGN_LEFT ), Rectangle.NO_BORDER );
                    newDefectCell.setColspan( 3 );
                    calculatorTable.addCell( newDefectCell );
                }

                {//----- Defects Row
                    calculatorTable
                        .addCell( PDFUtility.createCell( "Defects/Review", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell( String.valueOf( defectsFoundPerReview ),
                        Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell( String.valueOf( defectsFoundPerReview ),
                        Element.ALIGN_CENTER, Rectangle.RIGHT ) );

                    // The old column shows a dash, and the Collaborator column shows collabDelta
                    // as a percent, for example 20%.
                    calculatorTable.addCell( PDFUtility.createCell( " Found + Fixed", Element.ALIGN_LEFT,
                            Rectangle.NO_BORDER ) );
                    calculatorTable.addCell(
                        PDFUtility.createCell( " - ", Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell(
                        percentFormatter.format( savingsData.get( "collabDelta" ) ), Element.ALIGN_CENTER,
                        Rectangle.NO_BORDER ) );

                }
                {//----- Hours Row
                    calculatorTable
                        .addCell( PDFUtility.createCell( "Hours/Review", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell(
                            String.format( "%.2f", hoursSpentPerReviewPerPerson ), Element.ALIGN_CENTER,
                            Rectangle.NO_BORDER ) );
                    // Example: 1.25 / 4 people ≈ 0.31 hours each. With zero people the quotient is
                    // infinite or NaN.
                    calculatorTable.addCell( PDFUtility.createCell( String.format( "%.2f",
                            ( savingsData.get( "totalReviewHoursCollab" ) / peoplePerReview ) ),
                            Element.ALIGN_CENTER, Rectangle.RIGHT ) );

                    // Example: 6 × 0.2 = 1.20 defects for the old process and a fixed 0 for
                    // Collaborator.
                    calculatorTable.addCell( PDFUtility.createCell( " Found by Customer", Element.ALIGN_LEFT,
                        Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell(
                        String.format( "%.2f", defectsFoundPerReview * savingsData.get( "collabDelta" ) ),
                        Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell( "0",
                        Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );

                }
                {//---- Total Row
                    Paragraph totalhoursParag =
                        PDFUtility.createBoldText( "Total Hours/Review", Element.ALIGN_LEFT );
                    calculatorTable.addCell( PDFUtility.createCell( totalhoursParag, Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell(
                        PDFUtility.createBoldText( String.format( "%.2f", savingsData.get( "totalReviewHours" ) ),
                            Element.ALIGN_CENTER ),
                        Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell(
                        PDFUtility.createBoldText( String.format( "%.2f", savingsData.get( "totalReviewHoursCollab" ) ),
                            Element.ALIGN_CENTER ),
                        Rectangle.RIGHT ) );

                    // Fills the defect side of the total-hours row with one cell spanning three
                    // columns.
                    PdfPCell emptyCell = PDFUtility.createCell( "", Element.ALIGN_LEFT );
                    emptyCell.setBorder( PdfPCell.NO_BORDER );
                    emptyCell.setColspan( 3 );
                    calculatorTable.addCell( emptyCell );
                }
                {//----- Labour Row
                    calculatorTable.addCell( PDFUtility.createCell( "Labor Cost/Hour", Element.ALIGN_LEFT,
                            Rectangle.NO_BORDER ) );
                    calculatorTable.addCell(
                        PDFUtility.createCell( currencyFormatter.format( hourlyLaborCost ), Element.ALIGN_CENTER,
                            Rectangle.NO_BORDER ) );
                    calculatorTable.addCell(
                        PDFUtility.createCell( currencyFormatter.format( hourlyLaborCost ), Element.ALIGN_CENTER,
                            Rectangle.RIGHT ) );

                    PdfPCell costToFixDefCell =
                        PDFUtility.createCell( PDFUtility.createBoldText( "Cost to Fix Defects",
                            Element.ALIGN_LEFT ), Rectangle.NO_BORDER );
                    costToFixDefCell.setColspan( 3 );
                    calculatorTable.addCell( costToFixDefCell );

                }
                {//------ Reviews/Month Rows
                    // This block produces three rows: Reviews/Month beside "in Dev", Time/Defect
                    // beside "in QA", and % Time Savings, whose value spans two cells, beside "at
                    // Customer".
                    calculatorTable.addCell( PDFUtility.createCell( "Reviews/Month", Element.ALIGN_LEFT,
                        Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( String.valueOf( reviewsPerMonth ), Element.ALIGN_CENTER,
                            Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( String.valueOf( reviewsPerMonth ), Element.ALIGN_CENTER,
                            Rectangle.RIGHT ) );

                    calculatorTable
                        .addCell( PDFUtility.createCell( " in Dev", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    // The development defect cost appears in both columns, but no savings figure
                    // uses it.
                    calculatorTable
                        .addCell( PDFUtility.createCell( currencyFormatter.format( devDefectCost ),
                                Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( currencyFormatter.format( devDefectCost ),
                                Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );

                    // Example: 6 / 6 = 1.00 against 1.25 / 6 ≈ 0.21, so the time savings is 1 −
                    // 0.21 ≈ 79%.
                    final double avgTimeToFindBugOld =
                        savingsData.get( "totalReviewHours" ) / defectsFoundPerReview;
                    final double avgTimeToFindBugNew =
                        savingsData.get( "totalReviewHoursCollab" ) / defectsFoundPerReview;

                    calculatorTable
                        .addCell( PDFUtility.createCell( "Time/Defect", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( String.format( "%.2f", avgTimeToFindBugOld ),
                                Element.ALIGN_CENTER,
                                Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( String.format( "%.2f", avgTimeToFindBugNew ),
                                Element.ALIGN_CENTER,
                                Rectangle.RIGHT ) );

                    calculatorTable
                        .addCell( PDFUtility.createCell( " in QA", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility
                                .createCell( currencyFormatter.format( qaDefectCost ), Element.ALIGN_CENTER,
                                Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility
                                .createCell( currencyFormatter.format( qaDefectCost ), Element.ALIGN_CENTER,
                                Rectangle.NO_BORDER ) );

                    calculatorTable.addCell( PDFUtility
                        .createCell( "% Time Savings", Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    PdfPCell timeSavingsValueCell =
                        PDFUtility.createCell( percentFormatter
                                .format( 1 - ( avgTimeToFindBugNew / avgTimeToFindBugOld ) ),
                                Element.ALIGN_CENTER, Rectangle.RIGHT );

                    timeSavingsValueCell.setColspan( 2 );
                    calculatorTable.addCell( timeSavingsValueCell );

                    calculatorTable
                        .addCell( PDFUtility.createCell( " at Customer", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( currencyFormatter.format( customerDefectCost ),
                                Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( currencyFormatter.format( customerDefectCost ),
                                Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                }
                {//------ Defects Cost per Review

                    // Two rows: the time-side defect cost (6000 against 1250) beside the weighted
                    // cost per additional defect ($280.00 against $0.00), then % Cost Savings
                    // beside the per-review cost.
                    calculatorTable
                        .addCell( PDFUtility.createCell( "Defects Cost", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( currencyFormatter.format( savingsData.get( "totalTimeCost" ) ),
                                Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility.createCell( currencyFormatter.format( savingsData.get( "totalTimeCostCollab" ) ),
                                Element.ALIGN_CENTER, Rectangle.RIGHT ) );

                    calculatorTable
                        .addCell( PDFUtility.createCell( " per Additional", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility
                                .createCell( currencyFormatter.format( savingsData.get( "weightedAvgCost" ) ),
                                Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility
                                .createCell( currencyFormatter.format( 0 ), Element.ALIGN_CENTER,
                                Rectangle.NO_BORDER ) );

                    calculatorTable.addCell( PDFUtility
                        .createCell( "% Cost Savings", Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );

                    // Example: 1 − 1250 / 6000 ≈ 79%.
                    double costSavings =
                        1 - ( savingsData.get( "totalTimeCostCollab" ) / savingsData.get( "totalTimeCost" ) );
                    PdfPCell costSavingsValueCell =
                        PDFUtility.createCell( percentFormatter.format( costSavings ), Element.ALIGN_CENTER,
                                Rectangle.RIGHT );
                    costSavingsValueCell.setColspan( 2 );
                    calculatorTable.addCell( costSavingsValueCell );

                    calculatorTable.addCell( PDFUtility
                        .createCell( " per Review", Element.ALIGN_LEFT, Rectangle.NO_BORDER ) );

                    // Example: 280 × 6 × 0.2 = 336, the same per-review figure the HTML table
                    // shows.
                    final double costPerReviewOld =
                        savingsData.get( "weightedAvgCost" ) *
                            defectsFoundPerReview *
                            savingsData.get( "collabDelta" );

                    calculatorTable
                        .addCell( PDFUtility.createCell( currencyFormatter.format( costPerReviewOld ),
                                Element.ALIGN_CENTER, Rectangle.NO_BORDER ) );
                    calculatorTable
                        .addCell( PDFUtility
                                .createCell( currencyFormatter.format( 0 ), Element.ALIGN_CENTER,
                                Rectangle.NO_BORDER ) );

                }
                {//---- Total Cost/Defect Row
                    calculatorTable.addCell( PDFUtility.createCell(
                        PDFUtility.createBoldText( "Total Cost/Defect", Element.ALIGN_LEFT ), Rectangle.NO_BORDER ) );
                    // Uses double division throughout. Example: 6000 / 6 / 20 = $50.00 against
                    // 1250 / 6 / 20 = $10.42.
                    calculatorTable.addCell( PDFUtility.createCell(
                        PDFUtility.createBoldText(
                                currencyFormatter.format( savingsData.get( "totalTimeCost" ) / defectsFoundPerReview /
                                        reviewsPerMonth ), Element.ALIGN_CENTER ), Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell(
                        PDFUtility.createBoldText(
                                currencyFormatter.format( savingsData.get( "totalTimeCostCollab" ) /
                                        defectsFoundPerReview / reviewsPerMonth ), Element.ALIGN_CENTER ),
                        Rectangle.RIGHT ) );
                }
                {//---- Total Cost Post Dev
                    calculatorTable.addCell( PDFUtility
                        .createCell( PDFUtility.createBoldText( "Total Cost Post-Dev", Element.ALIGN_LEFT ),
                        Rectangle.NO_BORDER ) );
                    // Example: old = 336 + 280 + 1000 + 100 = $1,716.00, against Collaborator =
                    // 1000 + 100 = $1,100.00.
                    final double costPerReviewOld =
                        savingsData.get( "weightedAvgCost" ) *
                            defectsFoundPerReview *
                            savingsData.get( "collabDelta" );

                    calculatorTable.addCell( PDFUtility.createCell(
                        PDFUtility.createBoldText( currencyFormatter.format(
                                costPerReviewOld + savingsData.get( "weightedAvgCost" ) +
                                        customerDefectCost + qaDefectCost ), Element.ALIGN_CENTER ),
                        Rectangle.NO_BORDER ) );
                    calculatorTable.addCell( PDFUtility.createCell(
                        PDFUtility.createBoldText( currencyFormatter.format(
                                customerDefectCost + qaDefectCost ), Element.ALIGN_CENTER ),
                                Rectangle.NO_BORDER ) );
                }
                {//----- Summary rows
                    // Two rows of six cells each, monthly then annual. Each row holds a label plus
                    // a two-column value for the time side, then the same for the defect side;
                    // annual values are monthly × 12.
                    calculatorTable.addCell(
                            PDFUtility.createCell( PDFUtility.createBoldText( "MONTHLY SAVINGS",
                                    Element.ALIGN_LEFT ), Rectangle.NO_BORDER ) );
                    PdfPCell monthlySavingsValueCell =
                        PDFUtility.createCell( PDFUtility.createText(
                                currencyFormatter.format( savingsData.get( "monthlyTimeSavings" ) ),
                                Element.ALIGN_CENTER, fontGreenBold ), Rectangle.RIGHT );
                    monthlySavingsValueCell.setColspan( 2 );
                    calculatorTable.addCell( monthlySavingsValueCell );

                    calculatorTable.addCell(
                            PDFUtility.createCell( PDFUtility.createBoldText( "MONTHLY SAVINGS",
                                    Element.ALIGN_LEFT ), Rectangle.NO_BORDER ) );
                    PdfPCell monthlySavings1ValueCell =
                        PDFUtility.createCell( PDFUtility.createText(
                                currencyFormatter.format( savingsData.get( "uncaughtDefectsCostPerMonth" ) ),
                                Element.ALIGN_CENTER, fontGreenBold ), Rectangle.NO_BORDER );
                    monthlySavings1ValueCell.setColspan( 2 );
                    calculatorTable.addCell( monthlySavings1ValueCell );

                    calculatorTable.addCell(
                            PDFUtility.createCell( PDFUtility.createBoldText( "ANNUAL SAVINGS",
                                    Element.ALIGN_LEFT ), Rectangle.NO_BORDER ) );
                    PdfPCell annualSavingsValueCell =
                        PDFUtility.createCell(
                            PDFUtility.createText(
                                    currencyFormatter.format( savingsData.get( "monthlyTimeSavings" ) * 12 ),
                                    Element.ALIGN_CENTER, fontGreenBold ), Rectangle.RIGHT );
                    annualSavingsValueCell.setColspan( 2 );
                    calculatorTable.addCell( annualSavingsValueCell );

                    calculatorTable.addCell(
                            PDFUtility.createCell( PDFUtility.createBoldText( "ANNUAL SAVINGS",
                                    Element.ALIGN_LEFT ), Rectangle.NO_BORDER ) );
                    PdfPCell annualSavings1ValueCell =
                        PDFUtility.createCell(
                            PDFUtility.createText(
                                    currencyFormatter.format( savingsData.get( "uncaughtDefectsCostPerMonth" ) * 12 ),
                                    Element.ALIGN_CENTER, fontGreenBold ), Rectangle.NO_BORDER );
                    annualSavings1ValueCell.setColspan( 2 );
                    calculatorTable.addCell( annualSavings1ValueCell );
                }

                document.add( calculatorTable );
            }

            //------ Fun Facts
            document.add( Chunk.NEWLINE );
            document.add( separator );

            Paragraph quickFactsParag = PDFUtility.createH2Text( "FUN FACTS", Element.ALIGN_CENTER,
                    fontH2BoldUnderlined );
            document.add( quickFactsParag );

            // Fun facts are computed here, after the calculations table has been added. Names go
            // into PDF paragraphs as plain text, without HTML encoding.
            Map<String, String> funFactsMap = computeFunFactsData();

            document.add( PDFUtility.createText( "These statistics are gathered for reviews created within the previous 30 days." ) );
            document.add( PDFUtility.createText( "- User with most number of comments: "
                    + funFactsMap.get( "maxCommentsUserList" ) + " (" + funFactsMap.get( "maxComments" ) + ")" ) );
            // Same presence checks as in printFunFacts, so both outputs show the same optional
            // lines.
            if(funFactsMap.get("maxDefects") != null)
            {
                document.add( PDFUtility.createText( "- User who found the most defects: "
                        + funFactsMap.get( "maxDefectsUserList" ) + " (" + funFactsMap.get( "maxDefects" ) + ")" ) );
            }
            document.add( PDFUtility.createText( "- Number of reviews created: " + funFactsMap.get( "reviews" ) ) );
            document.add( PDFUtility.createText( "- Average number of defects found per day: "
                    + funFactsMap.get( "defectsFoundPerDay" ) ) );
            document.add( PDFUtility.createText( "- Chance that a review found a defect: "
                    + funFactsMap.get( "reviewFoundDefect" ) ) );
            document.add( PDFUtility.createText( "- Number of hours spent on reviews: "
                    + funFactsMap.get( "reviewActivityHours" ) ) );
            document.add( PDFUtility.createText( "- Number of hours saved: "
                    + funFactsMap.get( "hoursSavedFromDefects" ) ) );
            if(funFactsMap.containsKey("lastDefectCreator"))
            {
                document.add( PDFUtility.createText( "- User who found the most recent defect: "
                        + funFactsMap.get( "lastDefectCreator" ) ) );
            }
            document.add( PDFUtility.createText( "- Number of non-defect comments: " + funFactsMap.get( "comments" ) ) );

            // Closing must come before writeTo, so that the byte buffer holds the complete
            // document.
            document.close();

            baos.writeTo( out );
            out.flush();
            out.close();
        }
        catch( DocumentException e )
        {
            // Only logged. Since writeTo comes after close, nothing from this document reaches the
            // servlet stream.
            LOG.error( e );
        }

    }
}
