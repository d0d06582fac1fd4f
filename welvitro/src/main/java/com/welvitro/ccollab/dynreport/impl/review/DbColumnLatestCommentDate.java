/*
 * Date-time column for a review's most recent comment, read from the comment summary table and
 * shown in the reporting time zone with its zone name.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;

public class DbColumnLatestCommentDate extends AbstractDbColumn
{
	public DbColumnLatestCommentDate()
	{
		super("comment_latest", "Comments", DbTableCommentSummary.SINGLETON);
	}
	
	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnDateTime("Last Comment", DynReportUtils.REPORTING_TIMEZONE,
				DateFormats.DATETIME_WITH_TZ_NAME);
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{		
		String latestComment = getTable().getAlias() + ".comment_latest";
		
		// The dialect's null-value function substitutes the review's creation date when the
		// summary's comment_latest is NULL. This happens, for example, when a review has no
		// comment summary value, and it keeps the column from being empty.
		return dialect.getSqlNullValueFunction(latestComment,
				ReviewDbColumnSingletons.REVIEW_CREATION_DATE.getFieldSql(dialect));
	}
}
