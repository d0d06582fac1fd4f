/*
 * Review-table column showing a review's deadline as a date-time in the reporting time zone, with
 * its zone name.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;

import java.util.Date;

public class DbColumnReviewDeadline extends AbstractDbColumnReview
{
	public DbColumnReviewDeadline()
	{
		super("reviewDeadline");
	}
	
	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnDateTime("Review Deadline", DynReportUtils.REPORTING_TIMEZONE,
				DateFormats.DATETIME_WITH_TZ_NAME);
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		return getTable().getAlias() + ".review_deadline";
	}
	
	@Override
	public Object postProcess(Object data)
	{
		// A deadline equal to Engine.MIN_DATABASE_DATE is shown as " - " instead of a date. Any
		// other value, including a non-Date one, passes through unchanged.
		if ((data instanceof Date)) {
			Date completionDate = (Date)data;
			if (completionDate.equals(Engine.MIN_DATABASE_DATE)) {
				return " - ";
			}
		}
		return data;
	}
}
