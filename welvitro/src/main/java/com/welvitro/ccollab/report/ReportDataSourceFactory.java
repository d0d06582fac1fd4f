/*
 * Supplies BIRT with a result stream for a report by dispatching on its design file name to a
 * stored-procedure query on the Engine. Each query method reads its filter values from the
 * parameter map by fixed key, parses any StartDate and EndDate text into Dates and passes them
 * with the other filters to the matching procedure. Only four report designs are known; other
 * names get no stream.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

public abstract class ReportDataSourceFactory
{
	/**
	 * The plain form covers start dates; the form with a time covers end dates, which FilterDate
	 * sends with 23:59:59 appended.
	 */
	private static final String[] DATE_PATTERNS = new String[] { "yyyy-MM-dd", "yyyy-MM-dd hh:mm:ss" };

	/**
	 * Return the listResultStream or SingleResultStream for SQL parameterized queries.
	 * This recordset created is an IQueryResultStream, which BIRT can process.
	 * The recordset is created from the list of parameters and the Engine.
	 */
	public static IQueryResultStream getResultStream(Engine engine, String reportName, Map<String, ?> filterParameters,
	                                                 User currentUser)
	{
		// Names are compared exactly and case-sensitively, so "UserList.rptdesign" falls through
		// to null.
		if ("userlist.rptdesign".equals(reportName))
			return getUserListResultStream(engine, filterParameters);
		if ("reviewsbychangelist.rptdesign".equals(reportName))
			return getReviewsByChangelistResultStream(engine, filterParameters, currentUser);
		if ("changeslist.rptdesign".equals(reportName))
			return getChangesListResultStream(engine, filterParameters, currentUser);
		if ("unreviewedchanges.rptdesign".equals(reportName))
			return getUnreviewedChangesResultStream(engine, filterParameters);
		// Any other name, including null, returns null.
		return null;
	}

	private static IQueryResultStream getUserListResultStream(Engine engine, Map<String, ?> filterParameters)
	{
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();
		// Values are cast to String, so each key present in the map must map to a String; a
		// missing key yields null, which goes to the procedure as is.
		String login = (String) filterParameters.get("UserLogin");
		String fullname = (String) filterParameters.get("UserFullname");
		return storedProcs.queryReportUserlist(login, fullname);
	}

	private static IQueryResultStream getReviewsByChangelistResultStream(Engine engine, Map<String, ?> filterParameters,
	                                                                     User currentUser)
	{
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();

		final String startDateString = (String) filterParameters.get("StartDate");
		final String endDateString = (String) filterParameters.get("EndDate");
		final String changelistIdString = (String) filterParameters.get("ChangelistId");
		final String creatorName = (String) filterParameters.get("ChangelistAuthor");

		Date startDate = null;
		Date endDate = null;
		// Both dates are parsed in one block, so a bad start date stops the end date from being
		// parsed.
		try
		{
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		}
		catch (ParseException pe)
		{
			// A parse failure becomes an AssertionError, an Error that catch blocks for Exception
			// do not catch.
			throw new AssertionError();
		}

		// The changelist id is passed as raw text; any conversion is left to the procedure.
		return storedProcs.queryReportReviewsByChangelist(startDate, endDate, changelistIdString, creatorName);
	}

	private static IQueryResultStream getChangesListResultStream(Engine engine, Map<String, ?> filterParameters,
	                                                             User currentUser)
	{
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();

		final String startDateString = (String) filterParameters.get("StartDate");
		final String endDateString = (String) filterParameters.get("EndDate");

		Date startDate = null;
		Date endDate = null;
		try
		{
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		}
		catch (ParseException pe)
		{
			throw new AssertionError();
		}

		// Only the date range filters this report; no changelist or author keys are read.
		return storedProcs.queryReportChangesList(startDate, endDate);
	}

	private static IQueryResultStream getUnreviewedChangesResultStream(Engine engine,
	                                                                   Map<String, ?> filterParameters)
	{
		ICollaboratorStoredProcedures storedProcs = engine.getImplData().getStoredProcedures();

		final String startDateString = (String) filterParameters.get("StartDate");
		final String endDateString = (String) filterParameters.get("EndDate");
		final String changelistIdString = (String) filterParameters.get("ChangelistId");
		final String author = (String) filterParameters.get("ChangelistAuthor");

		Date startDate = null;
		Date endDate = null;
		try
		{
			startDate = DateUtils.parseDate(startDateString, DATE_PATTERNS);
			endDate = DateUtils.parseDate(endDateString, DATE_PATTERNS);
		}
		catch (ParseException pe)
		{
			throw new AssertionError();
		}

		// Same inputs as the reviews-by-changelist query, but the author key feeds the
		// unreviewed-changelists procedure.
		return storedProcs.queryReportUnreviewedChangelists(startDate, endDate, changelistIdString, author);
	}
}
