/*
 * Duration column showing how long a review has gone since its latest comment. It takes the
 * REVIEW_LATEST_COMMENT date SQL and has the dialect turn it into an age in seconds.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumnDuration;
import com.welvitro.database.IDatabaseDialect;

public class DbColumnIdleTime extends AbstractDbColumnDuration
{
	public DbColumnIdleTime()
	{
		super("review_idle", "Idle For", "Comments", DbTableCommentSummary.SINGLETON);
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		String sql = ReviewDbColumnSingletons.REVIEW_LATEST_COMMENT.getFieldSql(dialect);
		sql = dialect.getDateAgeInSecondsExpression(sql);
		return sql;
	}
}
