/*
 * Holds the user report's shared column instances and factories for its filters. getAllColumns
 * returns a new list of those columns on each call, and each filter factory builds a new filter.
 * Creating the activity filter or the group filter also registers it on the shared activity or
 * group admin column for the calling thread. Those columns' subqueries therefore follow the filter
 * most recently created on that thread.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.DbFilterBoolean;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.util.DateFormats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

public final class UserDbColumnSingletons {

	public static final String GROUP_USER = "User";

	public static final IDbColumn USER_ID = new DbColumnUserId();
	public static final IDbColumn USER_LOGIN = new DbColumnUser("login");
	public static final IDbColumn USER_NAME = new DbColumnUser("name");
	/**
	 * The column capitalizes the title "e-mail" to "E-mail".
	 */
	public static final IDbColumn USER_EMAIL = new DbColumnUser("email", "e-mail");
	public static final IDbColumn USER_PHONE = new DbColumnUser("phone");

	public static final IDbColumn USER_ADMIN = new DbColumnUser("admin");
	
	public static final IDbColumn USER_ENABLED = new DbColumnUser("active", "Enabled");
	
	/**
	 * Date columns pass their own display column, so their titles are used as written and values
	 * render in the reporting time zone.
	 */
	public static final IDbColumn USER_LASTLOGIN = new DbColumnUser("lastlogin",
			new DataColumnDateTime("Last Login", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME));
	
	public static final IDbColumn USER_LASTACTIVITY = new DbColumnUser("lastactivity",
			new DataColumnDateTime("Last Activity", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME));

	public static final IDbColumn USER_LASTLOGOUT = new DbColumnUser("lastlogout",
			new DataColumnDateTime("Last Logout", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME));

	public static final IDbColumn USER_ACTIVITY = new DbColumnUserActivity();
	
	public static final IDbColumn USER_GROUPADMIN = new DbColumnUserIsGroupAdmin();
	
	/**
	 * A new ArrayList is built on each call, so changing the returned list leaves the shared
	 * columns and later calls unaffected.
	 */
	public static List<IDbColumn> getAllColumns(Engine engine) {
		ArrayList<IDbColumn> columns = new ArrayList<IDbColumn>();
		
		columns.add(USER_ID);
		columns.add(USER_LOGIN);
		columns.add(USER_NAME);
		columns.add(USER_EMAIL);
		columns.add(USER_PHONE);
		columns.add(USER_LASTLOGIN);
		columns.add(USER_LASTACTIVITY);
		columns.add(USER_LASTLOGOUT);
		columns.add(USER_ADMIN);
		columns.add(USER_ENABLED);
		
		// activity
		columns.add(USER_ACTIVITY);
		
		columns.add(USER_GROUPADMIN);
		
		return columns;
	}
	
	public static DbFilterDate createUserLastLoginFilter(TimeZone timeZone) {
		return new DbFilterDate(USER_LASTLOGIN, timeZone);
	}
	
	public static DbFilterDate createUserLastLogoutFilter(TimeZone timeZone) {
		return new DbFilterDate(USER_LASTLOGOUT, timeZone);
	}
	
	public static DbFilterDate createUserLastActivityFilter(TimeZone timeZone) {
		return new DbFilterDate(USER_LASTACTIVITY, timeZone);
	}

	public static DbFilterBoolean createUserEnabledFilter() {
		return new DbFilterBoolean(USER_ENABLED, "Yes", "Y", "No", "N");
	}

	public static DbFilterBoolean createUserIsAdminFilter() {
		return new DbFilterBoolean(USER_ADMIN, "Yes", "Y", "No", "N");
	}
	
	/**
	 * The group admin column's SQL yields "Y" when a matching group admin row exists and "N"
	 * otherwise, which matches the values given here.
	 */
	public static DbFilterBoolean createUserIsGroupAdminFilter() {
		return new DbFilterBoolean(USER_GROUPADMIN, "Yes", "Y", "No", "N");
	}

	/**
	 * Replaces the group filter used by the shared group admin column for the current thread, so
	 * admin status is computed only within the selected groups.
	 */
	public static DbFilterUserByGroupHierarchy createGroupFilter() {
		DbFilterUserByGroupHierarchy filter = new DbFilterUserByGroupHierarchy();
		((DbColumnUserIsGroupAdmin)USER_GROUPADMIN).registerFilter(filter);
		
		return filter;
	}

	public static IDbFilter createUserActivityFilter(TimeZone timeZone) {
		// The filter constructor registers it with USER_ACTIVITY. If no filter is registered on
		// the thread, the activity column's subquery SQL throws IllegalStateException.
		return new DbFilterUserActivity(USER_ACTIVITY, timeZone);
	}
	
	/**
	 * Every call makes new filters and, through the two registering factories, replaces the
	 * filters the activity and group admin columns hold for the current thread.
	 */
	public static Collection<? extends IDbFilter> getAllFilters(Engine engine, TimeZone timeZone) {
		ArrayList<IDbFilter> filters = new ArrayList<IDbFilter>();
		filters.add(createUserLastLoginFilter(timeZone));
		filters.add(createUserLastLogoutFilter(timeZone));
		filters.add(createUserLastActivityFilter(timeZone));
		filters.add(createUserActivityFilter(timeZone));
		
		filters.add(createUserEnabledFilter());
		filters.add(createUserIsAdminFilter());

		filters.add(createGroupFilter());
		filters.add(createUserIsGroupAdminFilter());
		return filters;
	}
}
