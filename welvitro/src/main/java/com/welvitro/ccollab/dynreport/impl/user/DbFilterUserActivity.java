/*
 * Date-range filter for the user activity column. Constructing it registers the filter with that
 * column for the current thread, so the activity subquery can read its low and high dates. Its own
 * condition keeps only users whose summed duration is present and positive.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.database.IDatabaseDialect;

import java.util.Date;
import java.util.TimeZone;

/**
 * Filter activity by date range (low, high, both, none)
 */
public class DbFilterUserActivity extends DbFilterDate {


	public DbFilterUserActivity(IDbColumn column, TimeZone timezone) {
		super(column, timezone);
		registerWithColumn(column);
	}

	private void registerWithColumn(IDbColumn column) {
		if (column instanceof DbColumnUserActivity) {
			DbColumnUserActivity activityCol = (DbColumnUserActivity)column;
			activityCol.registerFilter(this);
		}
	}
	
	/**
	 * Overriding these protected getters in this package lets the activity column class, which
	 * reads them while building its subquery, call them.
	 */
	@Override
	protected Date getLow() {
		return super.getLow();
	}
	
	@Override
	protected Date getHigh() {
		return super.getHigh();
	}

	@Override
	public String getSql(IDatabaseDialect dialect, Engine engine) {
		String duration = getColumn().getFieldSql(dialect);
		return duration + " IS NOT NULL AND " + duration + " > " + dialect.getIntegerConstant(0);
	}
}
