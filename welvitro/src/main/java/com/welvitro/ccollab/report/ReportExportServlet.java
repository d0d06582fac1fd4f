/*
 * Handles a report export request: it reads the report id and format token, fills a BIRT report
 * document for the current or system user, records a statistics event and has the registered
 * exporter write the rendered report into the response. Engine and report errors are logged rather
 * than rethrown, and the session is closed in every case.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.statistic.GenerateReportEvent;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;

/** This servlet will be called in order to export reports in one of the supported formats
 * registered in ReportExportManager.  The actual export is done in the function service.
 */
public class ReportExportServlet extends HttpServlet
{
  private static final Log log = LogFactory.getLog(ReportFactory.class);

  private static final long serialVersionUID = 1L;

  /**
   * Returns the ReportTitle parameter only when it is a String; a null map, a missing key or any
   * other type gives an empty title.
   */
  private String getReportTitle(HashMap parameters) {
	  final String REPORT_TITLE_PROPERTY_NAME = "ReportTitle";
	  if (parameters == null) {
		  return "";
	  }
	  Object value = parameters.get(REPORT_TITLE_PROPERTY_NAME);
	  if (value == null) {
		  return "";
	  }
	  if (value instanceof String) {
		  return value.toString();
	  } else {
		  return "";
	  }
  }
  
  private void generateMixPanelEvent(IRenderTask renderTask, String exportFormat) {
	  	String reportTitle = getReportTitle(renderTask.getParameterValues());
		// A title of "Users" becomes "List Reports: Users"; an empty title still produces the
		// prefix.
		String fullReportTitle = String.format("List Reports: %s", reportTitle);
		GenerateReportEvent.ReportType reportType = GenerateReportEvent.getReportType(exportFormat);
		
		StatisticCollectionSystemService.registerGenerateExportedReportEvent(reportType, fullReportTitle);  
  }
  
  
  protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
  {
	  CollabReusable.init(request);

	  final IReportEngine birtEngine = BirtEngine.getBirtEngine(request.getSession().getServletContext());
	  final ReportFactory reportFactory = new ReportFactory(birtEngine);
	  final IReportDocument report;

	  // -1 stays when reportid is missing or not a number; it is still passed to
	  // populateReportDocument.
	  int reportId = -1;
	  String reportIdParameter = request.getParameter("reportid");
	  try
	  {
		reportId = Integer.parseInt(reportIdParameter);
	  } catch(NumberFormatException e)
	  {
		  // a missing or malformed id keeps -1
	  }

	  Engine engine = null;
	  try
	  {
		engine = CollabReusable.getEngine(request);
		
		// The token is lower-cased to match the registry keys, so "PDF" selects the same exporter
		// as "pdf".
		String exportFormat = request.getParameter("format").toLowerCase();
		IReportExportFactory factory = ReportExportManager.getFactory(exportFormat);

	    User user = CollabReusable.getCurrentUser();
	    // Without a logged-in user the Engine's system user fills the report.
	    if (user == null)
	      user = engine.userGetSystem();

		report = reportFactory.populateReportDocument(engine, reportId, request.getParameterMap(), user);
		
		// The event is recorded after the render task is made but before rendering, so it is
		// registered even when export then fails.
		final IRenderTask renderTask = birtEngine.createRenderTask(report);
		
		//generate mixpanel event
		generateMixPanelEvent(renderTask,exportFormat);
		
		factory.export(response, renderTask);
	  } catch (EngineException e)
	  {
		  log.error("Error occurred while rendering report", e);
	  } catch (ReportException e)
	  {
		  log.error("Error occurred while rendering report", e);
	  } finally
	  {
		  // closeSession(true) runs whether export succeeded, was logged or threw an IOException
		  // or other error.
		  CollabReusable.closeSession(true);
	  }
  }

}
