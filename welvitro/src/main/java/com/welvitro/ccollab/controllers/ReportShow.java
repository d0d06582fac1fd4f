package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReportTemplate;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.DocumentType;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.report.BirtEngine;
import com.welvitro.ccollab.report.IFilter;
import com.welvitro.ccollab.report.IReportExportFactory;
import com.welvitro.ccollab.report.ReportException;
import com.welvitro.ccollab.report.ReportExportManager;
import com.welvitro.ccollab.report.ReportFactory;
import com.welvitro.ccollab.statistic.StatisticCollectionSystemService;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputHidden;
import com.welvitro.util.UtcDateUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;

/**
 * Page that renders a stored BIRT report with a filter form and paging. Generated documents are
 * cached in the HTTP session, keyed by report ID plus filter values.
 */
public class ReportShow extends ReviewPageController
{
	private static Log log = LogFactory.getLog(ReportShow.class);

	/**
	 * Cached report documents expire after 60 minutes.
	 */
	private static final long CACHE_EXPIRATION = 60 * 60 * 1000;

	private ReportTemplate reportTemplate;
	private ReportFactory reportFactory;

	private Form filterForm;
	private static final String PARAMETER_REPORTID = "reportid";

	private IReportEngine birtEngine;

	// This is the compiled report, ready to be paged
	private IReportDocument reportDocument;
	private Date generationDate;

	@Override
	public String getPageTitle()
	{
		loadReportTemplate();
		if (reportTemplate != null)
		{
			return reportTemplate.getTitle();
		}
		return "Error loading report.";
	}

	@Override
	public long getAutoRefreshTimeoutSeconds()
	{
		// 25 * 60 = 1500 seconds (25 minutes), well inside the 60-minute cache lifetime.
		return 25 * 60;
	}


	@Override
	public DocumentType getDocumentType()
	{
		return DocumentType.XHTML_TRANSITIONAL;
	}

	@Override
	public String getHelpContextToken()
	{
		return "ws-report";
	}

	@Override
	public boolean isEnabled()
	{
		return Product.getFeatures().supportsReports();
	}

	@Override
	public void doInit() throws CollabException
	{
		super.doInit();

		// The BIRT engine is looked up from the servlet context, so all sessions share one engine.
		birtEngine = BirtEngine.getBirtEngine(getHttpSession().getServletContext());

		reportFactory = new ReportFactory(birtEngine);

		// Set up the filter section form.
		filterForm = new Form();
		filterForm.setName("filter");
		filterForm.setSubmitTitle("Update");
		addForm(filterForm);

		// Must run before the filters are built, because both the filters and the hidden ID input
		// below read reportTemplate.
		loadReportTemplate();
		if (reportTemplate == null)
		{
			return;
		}

		// Generate the input.  We have a lot of stuff to set up to create a Filter.
		List<IFilter> filters = reportFactory.getReportFilters(reportTemplate, userCurrent.getTimeZone());
		for (IFilter filter : filters)
		{
			IFormInput filterInput = filter.getFormInput();

			// Submitted values become the inputs' defaults, so the form shows the user's last
			// choices again.
			if (getRequest().getParameter(filterInput.getName()) != null)
				filterInput.setDefaultValue(getRequest().getParameter(filterInput.getName()));

			filterForm.addInput(filterInput);
		}

		// Carries the report ID through form submits, since getReportId() reads it from the
		// request.
		InputHidden reportIdInput = new InputHidden(PARAMETER_REPORTID, reportTemplate.getId().toString());
		filterForm.addInput(reportIdInput);
	}

	@Override
	public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException
	{
		Controller redirect = super.doPageLoad(fillFormSuccessful);
		if (redirect != null)
		{
			return redirect;
		}

		if (!fillFormSuccessful || reportTemplate == null)
		{
			return null;
		}


		// Checked only after the form filled without errors; a user without access gets no report
		// document at all.
		if (!getEngine().getSystemGlobals().getShowReportsAccess().hasAccess(userCurrent))
		{
			appendError("You do not have permission to view reports");
			return null;
		}

		// This filter button doesn't have a name, so we can just register the form
		registerPageStateForm(filterForm);
		String pageindex = getRequest().getParameter("pageindex");

		if (pageindex != null)
		{
			registerPageState("pageindex", pageindex);
		}

		// Only the Update button (buttonSubmit) forces a rebuild. Paging links resubmit the form
		// without it, so they reuse the cached document.
		boolean useCached = true;

		if (filterForm.wasSubmitted() && getRequest().getParameter("buttonSubmit") != null)
		{
			// This is the "Update" button
			useCached = false;
		}

		if (useCached)
		{
			CachedReport cached = getCachedReportDocument();

			if (cached != null)
			{
				reportDocument = cached.reportDocument;
				generationDate = cached.createdDate;
			}
		}

		// Still null when there was no cache entry, the entry expired, or Update was pressed. It
		// is also null after the session was serialized, because CachedReport.reportDocument is
		// transient.
		if (reportDocument == null)
		{
			try
			{
				// Create the BIRT report object, and populate the report columns
				CachedReport cached;
				cached = cacheReportDocument(engine, getRequest());
				reportDocument = cached.reportDocument;
				generationDate = cached.createdDate;
			}
			catch (ReportException re)
			{
				log.error("Unable to create BIRT report object", re);
				throw new CollabException(re);
			}
		}

		return null;
	}


	/**
	 * Gets the cached report document for the current request, if it exists and is still valid.
	 * @return the CachedReport if found, null if not.
	 */
	private CachedReport getCachedReportDocument()
	{
		Map<String, CachedReport> reportCache = getReportCacheFromSession(getRequest().getSession());
		if (reportCache != null)
		{
			// A null key means the filters could not be loaded, so no cache lookup is tried.
			String key = getReportKey(getRequest());
			if (key != null && reportCache.containsKey(key))
			{
				CachedReport cachedReport = reportCache.get(key);
				// Expired entries are only removed when they are looked up here.
				if (cachedReport.isValid())
				{
					return cachedReport;
				}
				// remove invalid cached report from our cache.
				reportCache.remove(key);
			}
		}
		return null;
	}

	private Map<String, CachedReport> getReportCacheFromSession(HttpSession session)
	{
		//noinspection unchecked
		Map<String, CachedReport> cache = (Map<String, CachedReport>) session.getAttribute("CachedReports");
		return cache;
	}

	/**
	 * Generates a document for the request, as defined by its parameters.
	 * @param engine The engine, used to create the report.
	 * @param request the request requesting a report document to be generated.
	 * @return the cached report document, if successfully generated.
	 * @throws ReportException if a error occurs in the document generation.
	 */
	private CachedReport cacheReportDocument(Engine engine, HttpServletRequest request) throws ReportException
	{
		CachedReport cached = null;
		IReportDocument report = reportFactory.populateReportDocument(engine, getReportId(), request.getParameterMap(),
				        userCurrent);

		if (report != null)
		{
			Map<String, CachedReport> reportCache = getReportCacheFromSession(getRequest().getSession());

			if (reportCache == null)
			{
				reportCache = new HashMap<String, CachedReport>();
			}

			String key = getReportKey(request);

			cached = new CachedReport(report);
			reportCache.put(key, cached);

			// now, save the reporting into our session cache.
			request.getSession().setAttribute("CachedReports", reportCache);
		}

		return cached;
	}

	/**
	 * Gets the key to use with the report being retrieved.
	 * @param request The request requesting the report.  The parameters encoded in this request will be used to generate the key for the cache.
	 * @return the text to use as a key in the report cache, or null if the report filters can not be loaded.
	 */
	private String getReportKey(HttpServletRequest request)
	{
		try
		{
			int reportId = getReportId();
			// Key layout is "<id>::" and then "<name>::<value>::" for each filter. For example,
			// report 12 with filter "user" = 5 gives "12::user::5::".
			StringBuilder key = new StringBuilder("" + reportId + ":" + ":");

			List<IFilter> reportFilters = reportFactory.getReportFilters(getEngine(), reportId, userCurrent.getTimeZone());

			for (IFilter filter : reportFilters)
			{
				key.append(filter.getParameterName()).append("::");

				String value = request.getParameter(filter.getParameterName());
				if (value != null)
				{
					key.append(value).append("::");
				}
				else
				{
					// getParameter(String) doesn't return defaults, so we store the default here.
					key.append(filter.getDefaultValue()).append("::");

				}
			}
			return key.toString();
		}
		catch (ReportException e)
		{
			return null;
		}
	}


	@Override
	public void print(HtmlWriter out) throws IOException, CollabException
	{
		if (reportTemplate == null)
		{
			return;
		}
		CommonHtml.printTutorialBoxStart(out, false);
		out.println("Report data is cached for paging and faster access.  To update the data, " +
				"click the Update button below.  Refresh will not necessarily update the data." +
				"<br/>This report was generated at " + getCurrentUser().getFormattedDateTime(generationDate));
		CommonHtml.printTutorialBoxEnd(out);

		// Does nothing once the template is loaded; it only loads here if no earlier call
		// succeeded.
		loadReportTemplate();
		TitleBox titleBox = new TitleBox("Report Options");
		titleBox.printTitleBoxStart(out);
		filterForm.printAsLongForm(this, out);
		titleBox.printTitleBoxEnd(out);

		if (reportTemplate != null && reportDocument != null)
		{
			String reportGroupName = String.format("List Reports: %s",  reportTemplate.getTitle());
			StatisticCollectionSystemService.registerGenerateWebReportEvent(reportGroupName);

			TitleBox resultsBox = new TitleBox("Results");

			// Add a menu entry for each supported report format.
			Map<String, IReportExportFactory> map = ReportExportManager.getReportExportFactories();

			for (Map.Entry<String, IReportExportFactory> reportExportFactoryEntry : map.entrySet())
			{
				String format = reportExportFactoryEntry.getKey();
				IReportExportFactory factory = reportExportFactoryEntry.getValue();

				// "&amp;" is used because the URL is written into HTML markup.
				String printUrl = "report?" + PARAMETER_REPORTID + "=" + getReportId() + "&amp;format=" + format + "&amp;" +
						        filterForm.getQueryString();

				resultsBox.addMenuItem(new TitleBox.MenuItem(factory.getName(), factory.getIcon(), factory.getTooltip(),
						printUrl));
			}

			resultsBox.printTitleBoxStart(out);

			IRenderTask renderTask = null;
			try
			{
				// BIRT renders into this buffer, which is decoded as UTF-8 before being written to
				// the page.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				HTMLRenderOption options = new HTMLRenderOption();
				options.setOutputFormat(HTMLRenderOption.OUTPUT_FORMAT_HTML);

				options.setOutputStream(baos);
				renderTask = birtEngine.createRenderTask(reportDocument);
				renderTask.setRenderOption(options);

				// We set the page number one base.
				long pageIndex = 0;
				// Zero-based index of the last page. For example, 5 pages gives 4; 0 pages also
				// gives 0.
				long lastPageIndex = reportDocument.getPageCount() > 0 ? reportDocument.getPageCount() - 1 : 0;
				String pageStr = getRequest().getParameter("pageindex");
				try
				{
					// A missing or non-numeric pageindex (null included) throws here and leaves
					// page 0.
					pageIndex = Long.parseLong(pageStr);
				}
				catch (Exception ex)
				{
					// NO-OP, just go to the front.
				}

				// Clamp to 0..lastPageIndex. For example, pageindex 9 on a 5-page report becomes
				// 4.
				if (pageIndex < 0)
					pageIndex = 0;

				if (pageIndex > lastPageIndex)
					pageIndex = lastPageIndex;

				// BIRT page numbers start at 1, so index 4 renders page 5.
				renderTask.setPageNumber(pageIndex + 1); // One base index

				renderTask.render();

				out.print(baos.toString("UTF-8"));

				// Navigation is shown only when there are at least two pages.
				if (lastPageIndex > 0)
					printNavigation(out, (int)pageIndex, (int)lastPageIndex);
			}
			catch (EngineException jre)
			{
				// A render failure is only logged, so the results box is still closed below.
				log.error("BIRT Reports error encountered generating report.", jre);
			}
			finally
			{
				if (renderTask != null)
				{
					renderTask.close();
				}
			}
			resultsBox.printTitleBoxEnd(out);
		}
	}


	/**
	 * Each link marks the filter form as submitted and sets pageindex, but sends no buttonSubmit,
	 * so doPageLoad reuses the cached document. Links are printed only where they lead to a
	 * different page.
	 */
	private void printNavigation(HtmlWriter out, int pageIndex, int lastPageIndex) throws IOException
	{
		if (pageIndex != 0)
		{
			HashMap<String, String> overrides = new HashMap<String, String>();
			overrides.put("formSubmitted" + filterForm.getName(), "1");
			overrides.put("pageindex", Integer.toString(0));
			String url = getUrlToSelf(overrides);
			out.print("<a href=\"" + url + "\">");
		}
		out.printEncodedHtml("<< First");
		if (pageIndex != 0)
			out.print("</a>");

		out.print("&nbsp; ");
		if (pageIndex > 0)
		{
			HashMap<String, String> overrides = new HashMap<String, String>();
			overrides.put("formSubmitted" + filterForm.getName(), "1");
			overrides.put("pageindex", Integer.toString(pageIndex -1));
			String url = getUrlToSelf(overrides);
			out.print("<a href=\"" + url + "\">");
		}
		out.printEncodedHtml("< Prev");
		if (pageIndex > 0)
			out.print("</a>");

		out.print("&nbsp;");
		// Shown one-based. For example, index 0 with last index 4 prints "1 of 5".
		out.print(pageIndex + 1 + " of " + (lastPageIndex + 1));
		out.print("&nbsp; ");

		if (pageIndex < lastPageIndex)
		{
			HashMap<String, String> overrides = new HashMap<String, String>();
			overrides.put("formSubmitted" + filterForm.getName(), "1");
			overrides.put("pageindex", Integer.toString(pageIndex + 1));
			String url = getUrlToSelf(overrides);
			out.print("<a href=\"" + url + "\">");
		}
		out.printEncodedHtml("Next >");
		if (pageIndex < lastPageIndex)
			out.print("</a>");

		out.print("&nbsp; ");
		if (pageIndex < lastPageIndex)
		{
			HashMap<String, String> overrides = new HashMap<String, String>();
			overrides.put("formSubmitted" + filterForm.getName(), "1");
			overrides.put("pageindex", Integer.toString(lastPageIndex ));
			String url = getUrlToSelf(overrides);
			out.print("<a href=\"" + url + "\">");
		}
		out.printEncodedHtml("Last >>");
		if (pageIndex < lastPageIndex)
			out.print("</a>");
	}

	/**
	 * Loads only once per controller. On an invalid ID, getReportId() has already appended an
	 * error and reportTemplate stays null.
	 */
	private void loadReportTemplate()
	{
		if (reportTemplate == null)
		{
			int reportId = getReportId();
			if (reportId == -1)
			{
				return;
			}
			// Registered as page state so URLs back to this page keep the report ID.
			registerPageStateInteger(PARAMETER_REPORTID, reportId);
			reportTemplate = engine.loadEngineObjectById(ReportTemplate.class, reportId);
		}
	}


	/**
	 * Get the ID of the report to be displayed.
	 * @return The report ID, or -1 if the report ID can not be loaded.
	 */
	private int getReportId()
	{
		String reportIdParameter = getRequest().getParameter(PARAMETER_REPORTID);
		int reportId = -1;
		try
		{
			// A missing parameter also lands in the catch, because parseInt(null) throws
			// NumberFormatException.
			reportId = Integer.parseInt(reportIdParameter);
		}
		catch (NumberFormatException nfe)
		{
			appendError("Report could not be loaded because the report ID was invalid.");
		}
		return reportId;
	}

	/**
	 * This is a wrapper around the reportDocument, which gives us a creation time.
	 */
	private static class CachedReport implements Serializable
	{
		private static final long serialVersionUID = 1L; // We need this defined, since we're intentionally not
		// serializing the reportDocument.
		Date createdDate;
		/**
		 * Transient, so a session that is serialized and restored keeps the entry with a null
		 * document.
		 */
		transient IReportDocument reportDocument;

		CachedReport(IReportDocument iReportDocument)
		{
			reportDocument = iReportDocument;
			createdDate = UtcDateUtils.UTC();
		}

		boolean isValid()
		{
			Date now = UtcDateUtils.UTC();
			long age = now.getTime() - createdDate.getTime();
			// Valid while age <= 3,600,000 ms (60 minutes); the boundary value still counts as
			// valid.
			return age <= CACHE_EXPIRATION;
		}
	}
}
