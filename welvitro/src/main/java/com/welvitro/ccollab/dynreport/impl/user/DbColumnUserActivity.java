package com.welvitro.ccollab.dynreport.impl.user;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumnDuration;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * Column contains total activity duration for the range requested (passed through related filter)
 */
public class DbColumnUserActivity extends AbstractDbColumnDuration {

	/**
	 * The values come from a per-user subquery aliased "user_activity". Its SQL can only be built
	 * after a DbFilterUserActivity has registered itself with this column.
	 */
	public DbColumnUserActivity() {
		super("userActivity", "User Activity", "User", new DbColumnUserActivityTable("user_activity"));
	}
	
	void registerFilter(DbFilterUserActivity filter) {
		getUserActivityTable().registerFilter(filter);
	}
	
	private DbColumnUserActivityTable getUserActivityTable() {
		return (DbColumnUserActivityTable)getTable();
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		// the value is explicitly selected in the nested query, so just use already defined alias
		return getTable().getAlias() + ".durationsecs";
	}
	
	protected static class DbColumnUserActivityTable implements IDbTable {

		private String alias;
		/**
		 * The filter is held per thread. getTableSql must therefore run on the thread that created
		 * the filter; on any other thread it throws IllegalStateException.
		 */
		private ThreadLocal<DbFilterUserActivity> userActivityFilter = new ThreadLocal<DbFilterUserActivity>();
		
		/**
		 * Assumed upper bound for a single activity's duration. It widens the startdate and end
		 * bounds below.
		 */
		private static final int MAX_ACTIVITY_DURATION_SECS = 24*60*60; // 24 hours
		
		public DbColumnUserActivityTable(String alias) {
			this.alias = alias;
		}
		
		/**
		 * Inject the filter created for this column. This is only way
		 * to properly format column's SQL in the nested query. Otherwise we lose information about
		 * the time range user selected for the filter.
		 * 
		 * @param filter
		 */
		public void registerFilter(DbFilterUserActivity filter) {
			userActivityFilter.set(filter);
		}
		
		@Override
		public String getAlias() {
			return this.alias;
		}

		@Override
		public Collection<IDbTable> getDependants()  {
			return Collections.singletonList(DbTableBaseUser.SINGLETON);
		}

		@Override
		public String getTableJoinSql(IDatabaseDialect dialect) {
			// Join our subquery with the base user table alias
			
			DialectTable user = new DialectTable(dialect, User.class);
			user.setAlias(DbTableBaseUser.SINGLETON.getAlias());
			
			String userId = user.getFieldWithAlias("id");
			String activityUserId = getAlias() + ".userid";
			
			return userId + "=" + activityUserId;
		}

		@Override
		public boolean isSubquery() {
			return true;
		}

		@Override
		public String getTableSql(IDatabaseDialect dialect) {
			// nested query summing activity durations per user
			DbFilterUserActivity filter = this.userActivityFilter.get();
			if (filter == null) {
				// the filter registers itself with the column when it is created
				throw new IllegalStateException("The corresponding User Activity Filter was not set!");
			}

			DialectTable activity = new DialectTable(dialect, Activity.class);
			
			// End of an activity in seconds, e.g. startsecs 1000 plus durationsecs 600 gives 1600.
			String endSecs = "(" + activity.getField("startsecs") + "+" + activity.getField("durationsecs") + ")";
			
			Date low = filter.getLow();
			Date high = filter.getHigh();
			
			StringBuilder sql = build(new StringBuilder(), 
					"(SELECT ", activity.getField("userid"), " userid", ", ", 
					dialect.getSqlSumFunction(activity.getField("durationsecs")), " durationsecs", 
					" FROM ", activity.getName());
			
			ArrayList<String> whereClauses = new ArrayList<String>();

			// Activities must end after low. The startdate > low-24h test holds only while no
			// activity lasts longer than MAX_ACTIVITY_DURATION_SECS.
			if (low != null) {
				String filterStart = dialect.getIntegerConstant(asSeconds(low));
				// Activity must end after the filter's 'low' date
				whereClauses.add(filterStart + " < " + endSecs);   
				
				// In case activity intersects with selected time range
				String minStart = dialect.getDateConstant(DateUtils.addSeconds(low, -MAX_ACTIVITY_DURATION_SECS));
				// Just in case duration is 24 hours (i.e. the allowed max) we need to check if the start date is > low-24h
				whereClauses.add(activity.getField("startdate") + ">" + minStart);
			}
			
			// Activities must start before high. The end bound again relies on the 24-hour
			// maximum.
			if (high != null) {
				String filterEnd = dialect.getDatetimeConstant(high);
				// Check for activity start timestamp against the 'high' date of the filter
				whereClauses.add(activity.getField("startdate") + "<" + filterEnd);
				
				// e.g. high at 1,000,000 seconds gives maxEnd 1,086,400.
				String maxEnd = dialect.getIntegerConstant(asSeconds(high) + MAX_ACTIVITY_DURATION_SECS);  // 24 hours
				// Check for activity end timestamp against the 'high' date of the filter
				whereClauses.add(endSecs + "<" + maxEnd);
			}
			
			// With neither date set, the subquery sums every activity per user.
			if (!whereClauses.isEmpty()) {
				sql.append(" WHERE ");
				Joiner.on(" AND ").appendTo(sql, whereClauses);
			}
			
			build(sql, " GROUP BY ", activity.getField("userid"), ")");
			
			return sql.toString();
		}
		
		private static int asSeconds(Date date) {
			// Milliseconds are cut to whole seconds, e.g. 1,500,000 ms gives 1500.
			return (int) (date.getTime() / 1000);
		}
		
		private static StringBuilder build(StringBuilder builder, String...args) {
			for (String arg: args)
				builder.append(arg);
			return builder;
		}
		
	}
}
