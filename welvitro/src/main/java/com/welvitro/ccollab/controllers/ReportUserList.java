/*
 * Supplies the user-list dynamic report with its group name, fresh lists of user columns and of
 * filters built with the viewing user's time zone, a new UserListReport, and false from
 * permsProcessing.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.user.UserDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.user.UserListReport;

import java.util.ArrayList;
import java.util.List;

public final class ReportUserList extends AbstractDynReportController
{
	public static final String REPORT_USER_GROUP_NAME = "User Reports";

	@Override
	protected String getReportGroupName()
	{
		return REPORT_USER_GROUP_NAME;
	}

	@Override
	protected List<IDbColumn> getAllColumns()
	{
		// A new list is built on each call, so a caller changing it leaves the list from
		// UserDbColumnSingletons untouched.
		final ArrayList<IDbColumn> result = new ArrayList<IDbColumn>();
		result.addAll(UserDbColumnSingletons.getAllColumns(engine));
		return result;
	}

	@Override
	protected List<IDbFilter> getAllFilters()
	{
		final ArrayList<IDbFilter> result = new ArrayList<IDbFilter>();
		// Filters are rebuilt on each call with the current user's time zone.
		result.addAll(UserDbColumnSingletons.getAllFilters(getEngine(), userCurrent.getTimeZone()));
		return result;
	}

	@Override
	protected AbstractDynReport createDynReport()
	{
		// A separate report object is returned on each call.
		return new UserListReport();
	}

	@Override
	protected boolean permsProcessing()
    {
		return false;
    }
}
