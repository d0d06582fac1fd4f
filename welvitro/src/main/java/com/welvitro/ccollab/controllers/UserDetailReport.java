/*
 * Builds a web page reporting on one user's account details, group membership and activity over a
 * chosen date range. doInit builds a GET form for picking a participant and a range. doPageLoad
 * checks permission and hands pdf or html exports to decorator controllers. print writes the form
 * and an export menu, then renders the report inline. getReportRenderTask loads a BIRT report
 * design and fills its parameter map through the init helpers; the two activity helpers read the
 * report model, so that model must be set before they run.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.dynreport.ReportState;
import com.welvitro.ccollab.dynreport.impl.DbFilterByUser;
import com.welvitro.ccollab.dynreport.impl.user.UserDbColumnSingletons;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.report.BirtEngine;
import com.welvitro.ccollab.report.IReportExportFactory;
import com.welvitro.ccollab.report.ReportExportManager;
import com.welvitro.ccollab.report.ReportFactory;
import com.welvitro.ccollab.statistic.GenerateReportEvent;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputDateFilter;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAge;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataTable;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.DateFormats;
import com.welvitro.util.Workweek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;

public class UserDetailReport extends DetailReportBase {
  private static final String REPORT_USER_DETAIL_NAME = "User Detail Report";

  /**
   * Logger
   */
  private static final Log LOG = LogFactory.getLog(UserDetailReport.class);

  private static final String REPORT_DESIGN_TEMPLATE = "user_detail.rptdesign";

  private IReportEngine birtEngine;
  private ReportFactory reportFactory;
  /**
   * Activity model for the selected user; it stays null until getReportRenderTask runs and is
   * rebuilt on each call, and the two activity helpers read from it.
   */
  private UserActivity.Model report;
  private InputSelect userLoginSelect;
  private InputDateFilter activityRangeInput;
  private Form form;
  private static final DateFormats DATE_FORMAT = DateFormats.DATETIME_WITH_TZ;
  private static final String USER_LOGIN = "userLogin";
  private static final String ACTIVITY_PERIOD = "activityPeriod";
  private static final String USER_OVERVIEW_TITLE = "Overview";
  private static final String USER_OVERVIEW_ID_TITLE = "ID";
  private static final String USER_OVERVIEW_LOGIN_TITLE = "Login";
  private static final String USER_OVERVIEW_NAME_TITLE = "Name";
  private static final String USER_OVERVIEW_EMAIL_TITLE = "E-mail";
  private static final String USER_OVERVIEW_PHONE_TITLE = "Phone";
  private static final String USER_OVERVIEW_TIME_ZONE_TITLE = "Time Zone";
  private static final String USER_OVERVIEW_LAST_LOGIN_TITLE = "Last Login";
  private static final String USER_OVERVIEW_LAST_ACTIVITY_TITLE = "Last Activity";
  private static final String USER_OVERVIEW_LAST_LOGOUT_TITLE = "Last Logout";
  private static final String USER_OVERVIEW_ADMIN_TITLE = "Admin";
  private static final String USER_OVERVIEW_ENABLED_TITLE = "Enabled";
  private static final String USER_OVERVIEW_GROUP_ADMIN_TITLE = "Group Admin";
  private static final String YES_TEXT = "Yes";
  private static final String NO_TEXT = "No";
  /**
   * Leaves out groups whose type is ALL_USERS, so the groups table lists only the user's other
   * memberships.
   */
  private static final Predicate<GroupDescription> REPORTED_GROUP = new Predicate<GroupDescription>() {
    @Override
    public boolean apply(@Nonnull GroupDescription group) {
      return !GroupDescription.GroupType.ALL_USERS.equals(group.getType());
    }
  };


  @Override
  public String getPageTitle() {
    return REPORT_USER_DETAIL_NAME;
  }

  @Override
  public void doInit() throws CollabException {
    // The report engine comes from the servlet context; the factory wraps it and later loads the
    // design file in getReportRenderTask.
    birtEngine = BirtEngine.getBirtEngine(this.getHttpSession().getServletContext());
    reportFactory = new ReportFactory(birtEngine);
    form = new Form();
    // GET puts the chosen login and date range in the query string, so a submitted report can be
    // reloaded from its URL.
    form.setMethod("GET");
    form.setName("reportConfig");
    form.setSubmitTitle("Run");
    addForm(form);
    userLoginSelect = (new DbFilterByUser(
      DbFilterByUser.ParticipantType.ANY, "Participant"
    )).getFormInput(engine);
    userLoginSelect.setName(USER_LOGIN);
    // Defaults to the viewer's own login, so a first visit reports on the current user and needs
    // no report access.
    userLoginSelect.setValue(userCurrent.getLogin());
    form.addInput(userLoginSelect);

    // create date range
    activityRangeInput = new InputDateFilter(userCurrent.getTimeZone());
    activityRangeInput.setName(ACTIVITY_PERIOD);
    activityRangeInput.setTitle("Activity Period");
    // Default range starts at the Calendar returned by Workweek.getMondayBefore in the viewer's
    // time zone; adding one WEEK_OF_MONTH moves the end exactly seven days later.
    java.util.Calendar lowDate = Workweek.getMondayBefore(Calendar.getInstance(userCurrent.getTimeZone()));
    java.util.Calendar highDate = (java.util.Calendar) lowDate.clone();
    highDate.add(Calendar.WEEK_OF_MONTH, 1);
    activityRangeInput.setValues(lowDate.getTime(), highDate.getTime());
    form.addInput(activityRangeInput);

    // report_html matches neither "pdf" nor "html" in doPageLoad, so a plain Run renders inline;
    // the script in print swaps this value to request an export.
    InputHidden input = new InputHidden("data-format", "report_html");
    form.addInput(input);
  }

  @Override
  public Controller doPageLoad(boolean fillFormSuccessful) {
    Controller redirect = super.doPageLoad(fillFormSuccessful);
    // A redirect from the base class takes precedence over any export.
    if (redirect != null) return redirect;

    if (fillFormSuccessful) {
      User user = getUser();
      // Viewers may see their own report freely; any other user's report needs report access. If
      // the login matches nobody, getUser falls back to the viewer, so this check passes.
      if (!userCurrent.equals(user)) {
        if (!canAccessReports()) {
          appendError("You do not have permission to view this User Detail Report.");
          // Returning null keeps this page, and the recorded error makes print stop after the
          // form.
          return null;
        }
      }
      // An export records a statistics event and then returns a decorator controller, which
      // produces the output instead of this page.
      if ("pdf".equals(getRequest().getParameter("data-format"))) {
        StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.pdf, getPageTitle());
        return getPdfReportDecorator();
      }
      else if ("html".equals(getRequest().getParameter("data-format"))) {
        StatisticCollectionSystemService.registerGenerateExportedReportEvent(GenerateReportEvent.ReportType.html, getPageTitle());
        return getPrintableReportDecorator();
      }
    }
    return null;
  }

  @Override
  public void print(HtmlWriter out) throws IOException, CollabException {
    // The script stores the chosen format in the hidden field and submits the form, then resets
    // the field to report_html so the form left in the page renders inline again.
    out.println("<script type=\"text/javascript\">");
    out.println("function reportFormSubmit(dataFormat) {");
    out.println("reportConfigForm = document.getElementById(\"reportConfig\");");
    out.println("reportConfigForm.elements['data-format'].value = dataFormat;");
    out.println("reportConfigForm.submit();");
    out.println("reportConfigForm.elements['data-format'].value = 'report_html';}");
    out.println("</script>");

    TitleBox titleBox = new TitleBox("Report Options");
    titleBox.printTitleBoxStart(out);
    form.printAsLongForm(this, out);
    titleBox.printTitleBoxEnd(out);

    // Errors include the permission denial from doPageLoad; in that case no results or report are
    // shown.
    if (haveErrors()) return;

    TitleBox resultsBox = new TitleBox("Results");
    // LinkedHashMap keeps the menu order html first, then pdf.
    Map<String, IReportExportFactory> exportFormats = new LinkedHashMap<String, IReportExportFactory>();
    exportFormats.put("html", ReportExportManager.getFactory("html"));
    exportFormats.put("pdf", ReportExportManager.getFactory("pdf"));

    for (Map.Entry<String, IReportExportFactory> reportExportFactoryEntry : exportFormats.entrySet()) {
      final String format = reportExportFactoryEntry.getKey();
      final IReportExportFactory factory = reportExportFactoryEntry.getValue();

      TitleBox.MenuItem item = new TitleBox.MenuItem(factory.getName(), factory.getIcon(),
          factory.getTooltip(), getUrlToSelfWithQuery(form, format));
      // The onclick handler submits through the script and returns false, so the href built from
      // the form is not followed when scripts run.
      item.setOnClickJavascript("reportFormSubmit('" + format + "');return false;");
      resultsBox.addMenuItem(item);
    }
    resultsBox.printTitleBoxStart(out);
    IWebUITheme webUITheme = getCurrentUserTheme();
    // Without a theme, the report is not run.
    if (webUITheme == null) return;

    String tableTextColor = webUITheme.getGridParts().getTextColor();
    String tableBorderColor = webUITheme.getGridParts().getLineColor();

    out.println("<style type=\"text/css\">");
    // Applies the theme's grid text and line colours to tables under DIV.Content, which covers the
    // inline report output.
    out.println("DIV.Content TABLE { border-color : " + tableBorderColor + "; color : " + tableTextColor + "; }");
    out.println("</style>");
    StatisticCollectionSystemService.registerGenerateWebReportEvent(getPageTitle());
    // The false flag marks an on-page render rather than a review-archive one.
    IRunAndRenderTask task = getReportRenderTask(false, getCurrentUser());
    try {
      // BIRT renders into memory; the bytes are decoded as UTF-8 and wrapped in a
      // reportPrintPreview div before being written.
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      HTMLRenderOption options = new HTMLRenderOption();

      options.setOutputFormat("html");

      options.setOutputStream(outputStream);
      task.setRenderOption(options);
      task.run();

      StringBuffer outputBuffer = new StringBuffer();
      outputBuffer.append("<div class=\"reportPrintPreview\" >");
      outputBuffer.append(outputStream.toString("UTF-8"));
      outputBuffer.append("</div>");

      out.println(outputBuffer.toString());

    }
    catch (EngineException e) {
      // A rendering failure is only logged; the results box is still closed below, and the finally
      // block always closes the task.
      LOG.error("Can't build UserDetail report", e);
    }
    finally {
      task.close();
    }

    resultsBox.printTitleBoxEnd(out);
  }

  @Override
  protected IRunAndRenderTask getReportRenderTask(boolean isForReviewArchive, User user) {
    // Parameter keys are filled by the init helpers. The groups and activity tables are left out
    // entirely when they have no rows.
    Map<String, Object> parameters = new HashMap<String, Object>();
    try {
      // The design file is loaded again on every call, so each render gets a fresh runnable and
      // task.
      IReportRunnable reportRunnable = reportFactory.loadReportDesign(REPORT_DESIGN_TEMPLATE);
      IRunAndRenderTask task = birtEngine.createRunAndRenderTask(reportRunnable);
      initGeneralInfo(parameters);
      // Group membership is gathered only when the product supports groups.
      if (Product.getFeatures().supportsGroups()) {
        initGroups(parameters);
      }
      // The model must be created before initUserActivity and initUserFileActivity, which query
      // through it.
      report = new UserActivity.Model(getUser());
      initUserActivity(parameters);
      initUserFileActivity(parameters);

      task.setParameterValues(parameters);

      return task;
    }
    catch (EngineException e) {
      // Engine failures are rethrown as CollabException, so callers get no task.
      throw new CollabException("Error while generating report", e);
    }
  }

  private User getUser() {
    // The login is read from the form on each call, so every helper sees the same selection. An
    // unknown login yields the viewer rather than null.
    String login = userLoginSelect.getValue();
    User user = getEngine().userByLogin(login);
    return user == null ? userCurrent : user;
  }

  private void initGeneralInfo(Map<String, Object> parameters) {
    User user = getUser();
    // The overview's dates use the selected user's time zone, while the period text uses the
    // viewer's.
    TimeZone timeZone = user.getTimeZone();
    DataTable table = new DataTable();
    // Builds a single-row table. Each column is added with its value, so the twelve values line up
    // with the twelve columns; 15 is only a capacity hint.
    ArrayList<Object> data = Lists.newArrayListWithExpectedSize(15);

    table.addColumn(new DataColumnNumeric(USER_OVERVIEW_ID_TITLE));
    data.add(user.getId());

    table.addColumn(new DataColumn(USER_OVERVIEW_LOGIN_TITLE));
    data.add(user.getLogin());

    table.addColumn(new DataColumn(USER_OVERVIEW_NAME_TITLE));
    data.add(user.getDisplayName());

    table.addColumn(new DataColumn(USER_OVERVIEW_EMAIL_TITLE));
    data.add(user.getEmail());

    table.addColumn(new DataColumn(USER_OVERVIEW_PHONE_TITLE));
    data.add(user.getPhone());

    table.addColumn(new DataColumn(USER_OVERVIEW_TIME_ZONE_TITLE));
    data.add(timeZone.getID());

    table.addColumn(new DataColumnDateTime(USER_OVERVIEW_LAST_LOGIN_TITLE, timeZone, DATE_FORMAT));
    data.add(user.getLastLogin());

    table.addColumn(new DataColumnDateTime(USER_OVERVIEW_LAST_ACTIVITY_TITLE, timeZone, DATE_FORMAT));
    data.add(user.getLastActivity());

    table.addColumn(new DataColumnDateTime(USER_OVERVIEW_LAST_LOGOUT_TITLE, timeZone, DATE_FORMAT));
    data.add(user.getLastLogout());

    table.addColumn(new DataColumn(USER_OVERVIEW_ADMIN_TITLE));
    data.add(user.isAdministrator() ? YES_TEXT : NO_TEXT);

    table.addColumn(new DataColumn(USER_OVERVIEW_ENABLED_TITLE));
    data.add(user.isActive() ? YES_TEXT : NO_TEXT);

    table.addColumn(new DataColumn(USER_OVERVIEW_GROUP_ADMIN_TITLE));
    // Yes when groupsByAdmin returns at least one group for the user.
    data.add(engine.groupsByAdmin(user).iterator().hasNext() ? YES_TEXT : NO_TEXT);

    table.addRow(data.toArray());


    parameters.put("overviewTable", table);
  }

  private void initGroups(Map<String, Object> parameters) {
    User user = getUser();
    // Filters out the ALL_USERS type, then sorts by title; with no remaining groups, no
    // groupsTable parameter is set.
    ArrayList<GroupDescription> groups = Lists.newArrayList(Iterators.filter(engine.groupsByUser(user).iterator(), REPORTED_GROUP));
    Collections.sort(groups, GroupDescription.ALPHA_BY_TITLE);
    if (groups.size() > 0) {
      parameters.put("groupsTable", groupTable(groups));
    }
  }

  private void initUserActivity(Map<String, Object> parameters) {
    Date low = activityRangeInput.getLow();
    Date high = activityRangeInput.getHigh();
    DataTable dataTable = new DataTable();
    dataTable.addColumns(report.getUserActivityColumns());

    int rowCount = 0;
    // Sums column index 3 of each row as seconds. A null or non-numeric value adds 0 through
    // intValueOrZero.
    int totalPeriodActivity = 0;
    IQueryResultStream results = getUserActivityData(low, high);
    try {
      Object[] row;
      while ((row = results.read()) != null) {
        rowCount++;
        totalPeriodActivity += intValueOrZero(row[3]);
        dataTable.addRow(row);
      }
    }
    finally {
      // The stream is closed even if reading a row throws.
      results.close();
    }

    // The server URL is always passed, even when the range has no activity.
    parameters.put("collabServerUrl", engine.getSystemGlobals().getUrlExternal(false));

    // With no rows, neither the table, the period text nor the total is passed. Example: rows with
    // 3600 and 1800 give 5400, which is shown as 5,400,000 ms of period activity.
    if (rowCount > 0) {
      parameters.put("userActivityTable", dataTable);
      parameters.put("userActivityDisplay", getHumanReadableUserActivityPeriod(low, high));
      DataTable totalTable = new DataTable();
      totalTable.addColumn(new DataColumnAge("Period Activity"));
      totalTable.addRow(toMilliseconds(totalPeriodActivity));
      parameters.put("userActivityTotalTable", totalTable);
    }
  }

  private void initUserFileActivity(Map<String, Object> parameters) {
    Date low = activityRangeInput.getLow();
    Date high = activityRangeInput.getHigh();
    DataTable dataTable = new DataTable();
    dataTable.addColumns(report.getUserFileActivityColumns());

    int rowCount = 0;
    IQueryResultStream results = getUserFileActivityData(low, high);
    try {
      Object[] row;
      while ((row = results.read()) != null) {
        rowCount++;
        dataTable.addRow(row);
      }
    }
    finally {
      results.close();
    }

    if (rowCount > 0) {
      parameters.put("userFileActivityTable", dataTable);
      // The same period wording as the user-activity section, produced for the same low and high
      // bounds.
      parameters.put("userFileActivityDisplay", getHumanReadableUserActivityPeriod(low, high));
    }
  }

  private String getHumanReadableUserActivityPeriod(Date low, Date high) {
    // Formats in the viewer's time zone. Each bound may be null, giving four phrasings: both
    // bounds, start only, end only, or "All activity".
    DateFormat dateFormat = DATE_FORMAT.getFormat(userCurrent.getTimeZone());
    if (low != null && high != null) {
      return "Activity between " + dateFormat.format(low) + " and " + dateFormat.format(high);
    }
    else if (low != null) {
      return "Activity beginning at " + dateFormat.format(low);
    }
    else if (high != null) {
      return "Activity ending at " + dateFormat.format(high);
    }
    else {
      return "All activity";
    }
  }

  private Object toMilliseconds(Object object) {
    // Non-numeric values, including null, pass through unchanged, so the age column receives them
    // as they are.
    if (!(object instanceof Number))
      return object;
    Number seconds = (Number) object;
    // Converts seconds to milliseconds as a long, so 90 becomes 90000 without int overflow.
    return 1000 * seconds.longValue();
  }

  private IQueryResultStream getUserActivityData(Date low, Date high) {
    return report.getUserActivityData(low, high);
  }

  private IQueryResultStream getUserFileActivityData(Date low, Date high) {
    return report.getUserFileActivityData(low, high);
  }

  private int intValueOrZero(Object object) {
    // intValue truncates, so a Long or Double is cut to int; null or any non-Number value counts
    // as 0.
    if (object instanceof Number)
      return ((Number) object).intValue();
    return 0;
  }

  private DataTable groupTable(Iterable<GroupDescription> groups) {
    DataTable table = new DataTable();
    DataColumn column;
    // Group IDs become links only when the viewer holds report access, because the links lead to
    // another report.
    if (canAccessReports())
      column = new LinkedGroupColumn("Group ID");
    else
      column = new DataColumn("Group ID");
    table.addColumn(column);
    table.addColumn(new DataColumn("Group Name"));
    table.addColumn(new DataColumn("Group Description"));
    for (GroupDescription group : groups) {
      table.addRow(group.getId(), group.getTitle(), group.getDescription());
    }
    return table;
  }

  private boolean canAccessReports() {
    // Checks the viewer (userCurrent), not the user being reported on.
    return getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(userCurrent);
  }

  private static class LinkedGroupColumn extends DataColumn {
    /**
     * Built once when the class loads: a user-list report state titled Group Membership Report,
     * showing ID, login, name, e-mail, phone and last login, ordered by name and then login, with
     * groupFilter left open for the ID.
     */
    private static final String GROUP_USER_LIST_URL_BASE;
    static {
      ReportState state = new ReportState();
      state.setReportTitle("Group Membership Report");
      state.setColumnVisibility(UserDbColumnSingletons.USER_ID, true);
      state.setColumnVisibility(UserDbColumnSingletons.USER_LOGIN, true);
      state.setColumnVisibility(UserDbColumnSingletons.USER_NAME, true);
      state.setColumnVisibility(UserDbColumnSingletons.USER_EMAIL, true);
      state.setColumnVisibility(UserDbColumnSingletons.USER_PHONE, true);
      state.setColumnVisibility(UserDbColumnSingletons.USER_LASTLOGIN, true);
      state.setColumnOrdering(0, UserDbColumnSingletons.USER_NAME, true);
      state.setColumnOrdering(1, UserDbColumnSingletons.USER_LOGIN, true);
      GROUP_USER_LIST_URL_BASE = CollabReusable.getUrlToControllerRelative(ReportUserList.class) + "&" + state.getStateAsQueryString() + "&groupFilter=";
    }

    public LinkedGroupColumn(String name) {
      super(name);
    }

    @Override
    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean isCustomfield) {
      String groupId = getContent(obj);
      // Wraps the cell's group ID in a link to that group's member list.
      return "<a href=\"" + getGroupListUrl(groupId) + "\">" + groupId + "</a>";
    }

    public static String getGroupListUrl(String groupId) {
      // Appends the ID and a #data anchor; for ID 7, the link ends in "groupFilter=7#data".
      return GROUP_USER_LIST_URL_BASE + groupId + "#data";
    }
  }
}
