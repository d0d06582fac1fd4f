/*
 * Duration column in the Review group giving the author's time, read straight from the activity
 * summary's authorsecs field.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumnDuration;
import com.welvitro.database.IDatabaseDialect;

public class DbColumnReviewAuthorDuration extends AbstractDbColumnDuration
{
	public DbColumnReviewAuthorDuration()
	{
		super("authorDuration", "Author Time", "Review", DbTableActivitySummary.SINGLETON);
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		return getTable().getAlias() + ".authorsecs";
	}
}
