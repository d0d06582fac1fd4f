/*
 * Date range filter for columns that store timestamps as whole seconds: the low and high bounds
 * from the parent are written as integer constants instead of date literals.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;

import java.util.Date;
import java.util.TimeZone;

public class DbFilterTimestampAsDate extends DbFilterDate {
	public DbFilterTimestampAsDate(final IDbColumn column, final TimeZone timezone) {
		super(column, timezone);
	}

	protected String getLowSql(final IDatabaseDialect dialect) {
		return getTimestampSql(dialect, getLow());
	}

	protected String getHighSql(final IDatabaseDialect dialect) {
		return getTimestampSql(dialect, getHigh());
	}

	private static String getTimestampSql(final IDatabaseDialect dialect, final Date date) {
		// Integer division drops the milliseconds, so 1,500,000,000,999 ms becomes 1500000000.
		final long timestampMs = date.getTime();
		return dialect.getIntegerConstant((int) (timestampMs / 1000));
	}
}
