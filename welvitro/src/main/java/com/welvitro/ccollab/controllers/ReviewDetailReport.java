/*
 * Builds and serves a detailed report for one review, either as HTML sections on this page or as a
 * BIRT task that exports the same sections. doInit creates a GET form whose inputs pick the review
 * ID and which optional sections appear. doPageLoad validates through canGenerateReport, which
 * loads the review, then loads its summary and sends export requests to a decorator based on the
 * hidden data-format field. print writes the options form and, when validation passes, each
 * section's HTML. getReportRenderTask instead collects every section's values into one BIRT
 * parameter map. The review, summary and section objects are shared state, so initialization must
 * come before printing.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.report.BirtEngine;
import com.welvitro.ccollab.report.IReportExportFactory;
import com.welvitro.ccollab.report.ReportExportManager;
import com.welvitro.ccollab.report.ReportFactory;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportChecklist;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportChecklistHistory;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportDefectLog;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportFileActivity;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportMaterialsDetail;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportMaterialsSummary;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportOverview;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportParticipants;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportRSL;
import com.welvitro.ccollab.report.detailreport.ReviewDetailReportReviewConversation;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportSectionManager;
import com.welvitro.ccollab.report.detailreport.reviewdetail.reportoptionssection.ReportOptionsSection;
import com.welvitro.ccollab.report.detailreport.reviewdetail.reportoptionssection.ReportOptionsTable;
import com.welvitro.ccollab.statistic.GenerateReportEvent;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputSelect;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;

/**
 * Each section object is created once per controller and re-initialized with the current review
 * and summary before every print or printToBirt call, so the same instances serve the inline HTML
 * path, the export path and the archive path.
 */
public class ReviewDetailReport extends DetailReportBase {
  private static final Log LOG = LogFactory.getLog(ReviewDetailReport.class);

  /**
   * Design file that reportFactory loads in getReportRenderTask; every BIRT export and archive
   * starts from this template.
   */
  private static final String REPORT_DESIGN_TEMPLATE = "review_detail.rptdesign";
  /**
   * These four keys name the BIRT parameters that initializeBirtDefectsLabelsParameters fills with
   * section titles, so the design template must use the same parameter names.
   */
  private static final String OVERVIEW_DEFECT_INFORMATION_TITLE_KEY = "DefectInformationName";
  private static final String MATERIALS_SUMMARY_DEFECT_DENSITY_TITLE_KEY = "DefectDensity";
  private static final String DEFECT_LOG_TITLE_KEY = "DefectLog";
  private static final String MATERIALS_DETAIL_DEFECTS_TITLE_KEY = "DefectsCaption";
  private ReviewDetailReportOverview overviewReport = new ReviewDetailReportOverview();
  private ReviewDetailReportChecklist checklistReport = new ReviewDetailReportChecklist();
  private ReviewDetailReportChecklistHistory checklistHistoryReport = new ReviewDetailReportChecklistHistory();
  private ReviewDetailReportParticipants participantsReport = new ReviewDetailReportParticipants();
  private ReviewDetailReportDefectLog defectsLogReport = new ReviewDetailReportDefectLog();
  private ReviewDetailReportMaterialsSummary materialSummaryReport = new ReviewDetailReportMaterialsSummary();
  private ReviewDetailReportMaterialsDetail materialDetailReport = new ReviewDetailReportMaterialsDetail();
  private ReviewDetailReportReviewConversation reviewConversationReport = new ReviewDetailReportReviewConversation();
  private ReviewDetailReportFileActivity reviewFileActivity = new ReviewDetailReportFileActivity();
  private ReviewDetailReportRSL remoteSystemLinksReport = new ReviewDetailReportRSL();

  /**
   * Set either in doInit or in printForReviewArchive; getReportRenderTask calls
   * createRunAndRenderTask on it, so one of those must run first.
   */
  private IReportEngine birtEngine;

  private ReportFactory reportFactory;

  private ReviewDetailReportSectionManager reviewDetailReportSectionManager;

  /**
   * False when the product runs the free feature set; it hides the defect log on both paths and is
   * passed to the materials summary section.
   */
  boolean allowFullReports;

  private Form form;
  private InputInteger inputReviewId;
  private InputSelect inputDefectsFormat;
  private InputSelect inputMaterialsFormat;
  private InputSelect checklistHistoryOption;
  private InputSelect inputCommentsFormat;
  private InputSelect inputFileActivityOption;

  /**
   * canGenerateReport assigns review when it loads the ID from the form, and doPageLoad then loads
   * summary for it; printForReviewArchive sets both directly instead.
   */
  private Review review;
  private ReviewSummary summary;

  /**
   * Created lazily from the engine field of the base class on first use, so whichever engine is
   * set at that moment stays bound to this manager for the controller's life.
   */
  private ReviewDetailReportSectionManager getReviewDetailReportSectionManager() {
    if (reviewDetailReportSectionManager == null) {
      reviewDetailReportSectionManager = new ReviewDetailReportSectionManager(engine);
    }
    return reviewDetailReportSectionManager;
  }

  /**
   * This controller should be applicable for all products
   */
  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public long getAutoRefreshTimeoutSeconds() {
    // Refresh timeout for this page: 1500 seconds is 25 minutes, which gives a long report time to
    // render before the framework refreshes.
    return 1500L;
  }


  @Override
  public String getPageTitle() {
    return "Review Detail Report";
  }


  @Override
  public void doInit() {
    super.doInit();

    final Engine engine = getEngine();

    // The BIRT engine comes from the servlet context of the current session; the archive path gets
    // it from a servlet context it is given instead.
    birtEngine = BirtEngine.getBirtEngine(getHttpSession().getServletContext());

    reportFactory = new ReportFactory(birtEngine);


    // Define form and form elements
    form = new Form();
    form.setMethod("GET");
    form.setName("reportConfig");
    form.setSubmitTitle("Run");
    addForm(form);

    inputReviewId = new InputInteger();
    inputReviewId.setName("reviewId");
    inputReviewId.setTitle("Review ID");
    inputReviewId.setMinValue(1);
    Integer reviewId = engine.reviewGetBiggestId();
    // The ID input is capped at the largest review ID the engine reports; when there are no
    // reviews (null) only the minimum of 1 applies.
    if (reviewId != null)
      inputReviewId.setMaxValue(reviewId);
    form.addInput(inputReviewId);

    // Titles and option labels for the defects dropdown come from the section manager's report
    // options table, so the form wording matches the section names in the exported report.
    ReviewDetailReportSectionManager reviewDetailReportSectionManager = getReviewDetailReportSectionManager();
    ReportOptionsSection reportOptionsSection = reviewDetailReportSectionManager.getReportOptionsSection();

    ReportOptionsTable reportOptionsTable = reportOptionsSection.getReportOptionsTable();

    inputDefectsFormat = new InputSelect<IDropDownItem>();
    inputDefectsFormat.setName(DEFECTS_FORMAT_TOKEN);
    inputDefectsFormat.setTitle(reportOptionsTable.getDefectsSectionFormatTitle());
    // The defects dropdown offers only 0 (hidden) and 20 (shown), with 20 as the default.
    inputDefectsFormat.addItem(
        new DropDownItem(String.valueOf(DEFECTS_FORMAT_NONE), reportOptionsTable.getDefectsSectionFormatDisabledValue()));
    inputDefectsFormat.addItem(
        new DropDownItem(String.valueOf(DEFECTS_FORMAT_LONG), reportOptionsTable.getDefectsSectionFormatEnabledValue()));
    inputDefectsFormat.setDefaultValue(String.valueOf(DEFECTS_FORMAT_DEFAULT));
    form.addInput(inputDefectsFormat);

    inputMaterialsFormat = new InputSelect<IDropDownItem>();
    inputMaterialsFormat.setName(MATERIALS_FORMAT_TOKEN);
    inputMaterialsFormat.setTitle("Materials Section Format");
    inputMaterialsFormat.addItems(MATERIALS_FORMAT_DROPDOWNITEMS);
    inputMaterialsFormat.setDefaultValue(String.valueOf(MATERIALS_FORMAT_DEFAULT));
    form.addInput(inputMaterialsFormat);
    
    // The input is created even when checklists are unsupported, so getChecklistHistory never
    // dereferences null; in that case it gets no name, items or default and is never added to the
    // form.
    checklistHistoryOption = new InputSelect<IDropDownItem>();
    if (Product.getFeatures().supportsChecklists()) {
      checklistHistoryOption.setName(CHECKLIST_HISTORY_TOKEN);
      checklistHistoryOption.setTitle("Checklist History");
      checklistHistoryOption.addItems(CHECKLIST_HISTORY_DROPDOWNITEMS);
      checklistHistoryOption.setDefaultValue(CHECKLIST_HISTORY_DEFAULT);
      form.addInput(checklistHistoryOption);
    }

    inputCommentsFormat = new InputSelect<IDropDownItem>();
    inputCommentsFormat.setName(COMMENTS_FORMAT_TOKEN);
    inputCommentsFormat.setTitle("Comments Section Format");
    inputCommentsFormat.addItems(COMMENTS_FORMAT_DROPDOWNITEMS);
    inputCommentsFormat.setDefaultValue(String.valueOf(COMMENTS_FORMAT_DEFAULT));
    form.addInput(inputCommentsFormat);

    inputFileActivityOption = new InputSelect<IDropDownItem>();
    inputFileActivityOption.setName(FILE_ACTIVITY_TOKEN);
    inputFileActivityOption.setTitle("File Activity Section");
    inputFileActivityOption.addItems(FILE_ACTIVITY_DROPDOWNITEMS);
    inputFileActivityOption.setDefaultValue(String.valueOf(FILE_ACTIVITY_DEFAULT));
    form.addInput(inputFileActivityOption);

    Product currentProduct = Product.current;
    // Compared by reference against the free feature-set singleton.
    allowFullReports = Product.getFeatures() != FeatureSetFree.SINGLETON;

    // Hidden field the page script rewrites before submitting; doPageLoad exports only for "pdf",
    // "html" or "docx", so the default "report_html" keeps the report inline on this page.
    InputHidden input = new InputHidden("data-format", "report_html");
    form.addInput(input);
  }


  @Override
  public void print(HtmlWriter out) throws IOException {

    // reportFormSubmit sets data-format to the chosen export, submits, then puts back
    // 'report_html', so a later plain Run submit renders inline again instead of repeating the
    // export.
    out.println("<script type=\"text/javascript\">");
    out.println("function reportFormSubmit(dataFormat) {");
    out.println("reportConfigForm = document.getElementById(\"reportConfig\");");
    out.println("reportConfigForm.elements['data-format'].value = dataFormat;");
    out.println("reportConfigForm.submit();");
    out.println("reportConfigForm.elements['data-format'].value = 'report_html';}");
    out.println("</script>");

    // Print the "Report Options" box.
    final TitleBox titleBox = new TitleBox("Report Options");
    titleBox.printTitleBoxStart(out);
    form.printAsLongForm(this, out);
    titleBox.printTitleBoxEnd(out);

    // canGenerateReport runs again here and reloads the review, so an invalid form shows its
    // errors under the options box and no Results box is written.
    if (!canGenerateReport() || haveErrors())
      return;

    final TitleBox resultsBox = new TitleBox("Results");

    // A LinkedHashMap keeps the menu order html, pdf, docx.
    Map<String, IReportExportFactory> exportFormats = new LinkedHashMap<String, IReportExportFactory>();
    exportFormats.put("html", ReportExportManager.getFactory("html"));
    exportFormats.put("pdf", ReportExportManager.getFactory("pdf"));
    exportFormats.put("docx", ReportExportManager.getFactory("docx"));


    for (Map.Entry<String, IReportExportFactory> reportExportFactoryEntry : exportFormats.entrySet()) {
      final String factoryName = reportExportFactoryEntry.getKey();
      final IReportExportFactory reportExportFactory = reportExportFactoryEntry.getValue();
      // The link target is this page's URL with the form query plus the format name; the onclick
      // handler submits through the script instead and returns false so the link itself is not
      // followed.
      TitleBox.MenuItem item = new TitleBox.MenuItem(reportExportFactory.getName(), reportExportFactory.getIcon(), reportExportFactory.getTooltip(), getUrlToSelfWithQuery(form, factoryName));
      item.setOnClickJavascript("reportFormSubmit('" + factoryName + "');return false;");
      resultsBox.addMenuItem(item);
    }

    resultsBox.printTitleBoxStart(out);



    // The statistic is recorded before any section is built, so failed renders are counted too.
    StatisticCollectionSystemService.registerGenerateWebReportEvent("Review Detail Report");
    try {

      // Inline HTML is always non-printable; the overview is given a literal false for the same
      // flag.
      boolean isPrintable = false;

      // build and print Overview report
      overviewReport.initialize(getEngine(), review, summary, getCurrentUser(), false);
      overviewReport.print(out);

      // build and print Checklist report
      checklistReport.initialize(getEngine(), review, summary, getCurrentUser(), null, isPrintable);
      checklistReport.print(out);

      // build and print Participants report
      participantsReport.initialize(getEngine(), review, summary, null, isPrintable);
      participantsReport.print(out);

      remoteSystemLinksReport.initialize(getEngine(), review, summary, true);
      remoteSystemLinksReport.print(out);

      // build and print Defects Log report
      if (getDefectsFormat() >= DEFECTS_FORMAT_LONG && allowFullReports) {
        defectsLogReport.initialize(getEngine(), review, summary, getCurrentUser(), null, isPrintable);
        defectsLogReport.print(out);
      }

      // build and print Materials Summary report
      if (getMaterialsFormat() >= MATERIALS_FORMAT_SUMMARY) {
        materialSummaryReport.initialize(getEngine(), review, summary, allowFullReports, isPrintable);
        materialSummaryReport.print(out);
      }

      // build and print Materials Detail report
      if (getMaterialsFormat() >= MATERIALS_FORMAT_LONG) {
        materialDetailReport.initialize(getEngine(), review, summary, isPrintable);
        materialDetailReport.print(out);
      }
      
      // build and print Comments report
      if (getCommentsFormat() >= COMMENTS_FORMAT_LONG) {
        reviewConversationReport.initialize(getEngine(), review, summary, getCurrentUser(), null, isPrintable);
        reviewConversationReport.print(out);
      }
      
      // build and print File Activity report
      if (getFileActivity()) {
        reviewFileActivity.initialize(getEngine(), review, summary, getCurrentUser(), null, isPrintable);
        reviewFileActivity.print(out);
      }

      // build and print Checklist History report
      if (getChecklistHistory()) {
        checklistHistoryReport.initialize(getEngine(), review, summary, getCurrentUser(), null, isPrintable);
        checklistHistoryReport.print(out);
      }


    } catch (Exception e) {
      LOG.error("Error occurred while generating Review detailed Report", e);
    }

    resultsBox.printTitleBoxEnd(out);
  }


  /**
   * Renders the report to PDF without a form: the review and summary are given, and true for
   * isForReviewArchive switches on every optional section.
   */
  public void printForReviewArchive(OutputStream output, Review review, ReviewSummary summary, User reportViewer, ServletContext servletContext) throws EngineException {

    this.review = review;
    this.summary = summary;

    // The engine is taken from the review so getEngine and the lazily built section manager use
    // the review's own engine.
    this.setEngine(review.getEngine());

    this.birtEngine = BirtEngine.getBirtEngine(servletContext);

    this.reportFactory = new ReportFactory(birtEngine);

    IRunAndRenderTask task = getReportRenderTask(true, reportViewer);

    // BIRT selects its PDF emitter from the output format set here; output is written to the
    // caller's stream, which this method leaves open.
    HTMLRenderOption options = new HTMLRenderOption();
    options.setOutputFormat("pdf");
    options.setOutputStream(output);

    task.setRenderOption(options);
    task.run();
  }


  @Override
  protected IRunAndRenderTask getReportRenderTask(boolean isForReviewArchive, User user) {

    IRunAndRenderTask task;


    Map<String, Object> parameters = new HashMap<String, Object>();

    IReportRunnable reportRunnable;
    try {
      reportRunnable = reportFactory.loadReportDesign(REPORT_DESIGN_TEMPLATE);

      task = birtEngine.createRunAndRenderTask(reportRunnable);

      // Section titles go into the map first, under the four key constants.
      initializeBirtDefectsLabelsParameters(parameters);

      // BIRT output is always printable.
      boolean isPrintable = true;
      // build overview report
      overviewReport.initialize(getEngine(), review, summary, user, isPrintable);
      overviewReport.printToBirt(parameters);

      // build checklist report
      checklistReport.initialize(getEngine(), review, summary, user, reportRunnable, isPrintable);
      checklistReport.printToBirt(parameters);

      // build participants report
      participantsReport.initialize(getEngine(), review, summary, reportRunnable, isPrintable);
      participantsReport.printToBirt(parameters);

      // build remote system links report
      remoteSystemLinksReport.initialize(getEngine(), review, summary, isPrintable);
      remoteSystemLinksReport.printToBirt(parameters);

      // defectsFormat defined in input parameters
      if ((isForReviewArchive || getDefectsFormat() >= DEFECTS_FORMAT_LONG) && allowFullReports) {
        // the report will include defects list for current defectsFormat;
        defectsLogReport.initialize(getEngine(), review, summary, user, reportRunnable, isPrintable);
        defectsLogReport.printToBirt(parameters);
      }

      // materialsFormat defined in input parameters
      if (isForReviewArchive || getMaterialsFormat() >= MATERIALS_FORMAT_SUMMARY) {
        // the report will include materials summary for current materialsFormat
        materialSummaryReport.initialize(getEngine(), review, summary, allowFullReports, isPrintable);
        materialSummaryReport.printToBirt(parameters);
      }
      // materialsFormat defined in input parameters
      if (isForReviewArchive || getMaterialsFormat() >= MATERIALS_FORMAT_LONG) {
        // the report will include materials for current materialsFormat
        materialDetailReport.initialize(getEngine(), review, summary, isPrintable);
        materialDetailReport.printToBirt(parameters);
      }

      // commentsFormat defined in input parameters
      if (isForReviewArchive || getCommentsFormat() >= COMMENTS_FORMAT_DEFAULT) {
        // the report will include comments;
        reviewConversationReport.initialize(getEngine(), review, summary, user, reportRunnable, isPrintable);
        reviewConversationReport.printToBirt(parameters);
      }
      
      // fileActivity defined in input parameters
      if (isForReviewArchive || getFileActivity()) {
        // the report will include file activities;
        reviewFileActivity.initialize(getEngine(), review, summary, user, reportRunnable, isPrintable);
        reviewFileActivity.printToBirt(parameters);
      }
      
      // checklistHistory defined in input parameters
      if (isForReviewArchive || getChecklistHistory()) {
        // the report will include checklist history;
        checklistHistoryReport.initialize(getEngine(), review, summary, user, reportRunnable, isPrintable);
        checklistHistoryReport.printToBirt(parameters);
      }

      // Reached only when every section succeeded; a partial map is never set on a task.
      task.setParameterValues(parameters);
    }
    catch (Exception e) {
      LOG.error("Error while generating report", e);
      throw new CollabException("Error while generating report", e);
    }

    return task;
  }

  /**
   * Reads four titles from the section manager's overview, defect log, materials summary and
   * materials detail sections and stores each under its key for the design template.
   */
  private void initializeBirtDefectsLabelsParameters(Map<String, Object> parameters) {
    ReviewDetailReportSectionManager reviewDetailReportSectionManager = getReviewDetailReportSectionManager();
    // custom defects titles
    String overviewDefectInformationTitle = reviewDetailReportSectionManager.getOverviewSection().getDefectInformationTable().getTitle();
    parameters.put(OVERVIEW_DEFECT_INFORMATION_TITLE_KEY, overviewDefectInformationTitle);

    String defectLogTitle = reviewDetailReportSectionManager.getDefectLogSection().getDefectLogTable().getTitle();
    parameters.put(DEFECT_LOG_TITLE_KEY, defectLogTitle);
    
    String materialsSummaryDefectDensityTitle = reviewDetailReportSectionManager.getMaterialsSummarySection().getDefectDensityTable().getTitle();
    parameters.put(MATERIALS_SUMMARY_DEFECT_DENSITY_TITLE_KEY, materialsSummaryDefectDensityTitle);
    
    String materialsDetailDefectsTitle = reviewDetailReportSectionManager.getMaterialsDetailSection().getMaterialsDetailTable().getDefectsTitle();
    parameters.put(MATERIALS_DETAIL_DEFECTS_TITLE_KEY, materialsDetailDefectsTitle);
  }

  @SuppressWarnings({"RedundantIfStatement"})
  private boolean canGenerateReport() {
    final Engine engine = getEngine();
    final SystemGlobals systemGlobals = engine.getSystemGlobals();

    // Is the current user allowed to view any reports? (Member has "View reports")
    if (!systemGlobals.getShowReportsAccess().hasAccess(userCurrent)) {
      appendError("You do not have access to reports");
      return false;
    }

    // Make sure that a review ID was supplied and is an integer.
    if (inputReviewId.getValue() == null) {
      appendError("Supply a Review ID above.");
      return false;
    }

    // -1 is the fallback given to getIntValue, so input that is not an integer lands in the
    // negative branch, for example "abc" becomes -1 and fails.
    int reviewId = inputReviewId.getIntValue(-1);
    if (reviewId < 0) {
      appendError("Review ID must be an integer.");
      return false;
    }
    review = engine.loadEngineObjectById(Review.class, reviewId);
    if (review == null) {
      appendError("Non-existant review ID: " + reviewId);
      return false;
    }

    // Does member have permission to access review data?
    final User user = getCurrentUser();
    // Review content access is checked only when the reports access setting asks for permission
    // processing for this user.
    if (systemGlobals.getShowReportsAccess().doPermsProcessing(user)) {
      // The above cover all of the permissions required to create a report. You must also pass the review data permissions.
      if (!review.canAccessContent(user)) {
        appendError("Error: Access to review content is restricted.");
        return false;
      }
    }

    return true;
  }


  @Override
  public Controller doPageLoad(boolean fillFormSuccessful) {
    // Did someone somewhere request that some other page be shown? If so, return it now.
    final Controller result = super.doPageLoad(fillFormSuccessful);
    if (result != null) {
      return result;
    }

    if (fillFormSuccessful) {
      // Make sure report can be generated
      if (!canGenerateReport()) {
        return null;
      }

      // print uses this summary, so it has to be loaded here before the page is printed.
      summary = getEngine().reviewGetSummary(review);

      // "report_html" or a missing value matches none of these three formats and falls through to
      // null.
      if ("pdf".equals(getRequest().getParameter("data-format"))) {
        StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.pdf, "Review Detail Report");
        return getPdfReportDecorator();
      } else if ("html".equals(getRequest().getParameter("data-format"))) {
        StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.html, "Review Detail Report");
        return getPrintableReportDecorator();
      } else if ("docx".equals(getRequest().getParameter("data-format"))) {
        StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.docx, "Review Detail Report");
        return getDocxReportDecorator();
      }
    }
    return null;
  }

  private int getDefectsFormat() {
    // The second argument, 20 (the default), is the value given to NumberUtils.parseInteger as its
    // fallback; the same pattern applies to materials and comments.
    return NumberUtils.parseInteger(inputDefectsFormat.getValue(), DEFECTS_FORMAT_DEFAULT);
  }

  private int getMaterialsFormat() {
    return NumberUtils.parseInteger(inputMaterialsFormat.getValue(), MATERIALS_FORMAT_DEFAULT);
  }

  private int getCommentsFormat() {
    return NumberUtils.parseInteger(inputCommentsFormat.getValue(), COMMENTS_FORMAT_DEFAULT);
  }

  private boolean getChecklistHistory() {
    // The constant comes first, so a null input value yields false instead of an exception.
    return CHECKLIST_HISTORY_YES.equals(checklistHistoryOption.getValue());
  }

  private boolean getFileActivity() {
    return FILE_ACTIVITY_YES.equals(inputFileActivityOption.getValue());
  }

  public static final String DEFECTS_FORMAT_TOKEN = "defectsFormat";
  /**
   * Levels are compared with >=, so their numeric order decides which sections show.
   */
  public static final int DEFECTS_FORMAT_NONE = 0;
  public static final int DEFECTS_FORMAT_LONG = 20;
  public static final int DEFECTS_FORMAT_DEFAULT = DEFECTS_FORMAT_LONG;

  public static final String MATERIALS_FORMAT_TOKEN = "materialsFormat";
  public static final int MATERIALS_FORMAT_NONE = 0;
  /**
   * 10 sits between none and long, so the summary check passes for both 10 and 20 while the detail
   * check passes only for 20.
   */
  public static final int MATERIALS_FORMAT_SUMMARY = 10;
  public static final int MATERIALS_FORMAT_LONG = 20;
  public static final int MATERIALS_FORMAT_DEFAULT = MATERIALS_FORMAT_LONG;
  private static final IDropDownItem[] MATERIALS_FORMAT_DROPDOWNITEMS = {
    new DropDownItem(String.valueOf(MATERIALS_FORMAT_NONE), "Hide materials section"),
    new DropDownItem(String.valueOf(MATERIALS_FORMAT_SUMMARY), "Summarize only"),
    new DropDownItem(String.valueOf(MATERIALS_FORMAT_LONG), "List files")
  };

  public static final String COMMENTS_FORMAT_TOKEN = "commentsFormat";
  public static final int COMMENTS_FORMAT_NONE = 0;
  public static final int COMMENTS_FORMAT_LONG = 20;
  /**
   * SHORT is 30, above LONG, so every >= LONG check also accepts it.
   */
  public static final int COMMENTS_FORMAT_SHORT = 30;
  public static final int COMMENTS_FORMAT_DEFAULT = COMMENTS_FORMAT_LONG;
  private static final IDropDownItem[] COMMENTS_FORMAT_DROPDOWNITEMS = {
    new DropDownItem(String.valueOf(COMMENTS_FORMAT_NONE), "Hide comments section"),
    new DropDownItem(String.valueOf(COMMENTS_FORMAT_LONG), "Display all comments"),
    new DropDownItem(String.valueOf(COMMENTS_FORMAT_SHORT), "Display only significant comments")
  };
  
  public static final String FILE_ACTIVITY_TOKEN = "fileActivity";
  /**
   * Matched with equals against the submitted string, so only the exact value "YES" shows the file
   * activity section.
   */
  public static final String FILE_ACTIVITY_NO = "NO";
  public static final String FILE_ACTIVITY_YES = "YES";
  public static final String FILE_ACTIVITY_DEFAULT = FILE_ACTIVITY_YES;
  private static final IDropDownItem[] FILE_ACTIVITY_DROPDOWNITEMS = {
    new DropDownItem(String.valueOf(FILE_ACTIVITY_YES), "Display file activity section"),
    new DropDownItem(String.valueOf(FILE_ACTIVITY_NO), "Hide file activity section")
  };

  public static final String CHECKLIST_HISTORY_TOKEN = "checklistHistory";
  /**
   * The dropdown lists NO first, but the default remains YES.
   */
  public static final String CHECKLIST_HISTORY_NO = "NO";
  public static final String CHECKLIST_HISTORY_YES = "YES";
  public static final String CHECKLIST_HISTORY_DEFAULT = CHECKLIST_HISTORY_YES;
  private static final IDropDownItem[] CHECKLIST_HISTORY_DROPDOWNITEMS = {
    new DropDownItem(String.valueOf(CHECKLIST_HISTORY_NO), "Hide Checklist History"),
    new DropDownItem(String.valueOf(CHECKLIST_HISTORY_YES), "Display Checklist History")
  };  
}
