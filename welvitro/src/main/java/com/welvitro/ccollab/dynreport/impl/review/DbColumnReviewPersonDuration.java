/*
 * Duration column in the Review group reading the activity summary's totalsecs field, the same
 * field DbColumnAverageParticipantDuration divides by the participant count.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumnDuration;
import com.welvitro.database.IDatabaseDialect;

public class DbColumnReviewPersonDuration extends AbstractDbColumnDuration
{
	public DbColumnReviewPersonDuration()
	{
		super("reviewPersonDuration", "Total Person-Time", "Review", DbTableActivitySummary.SINGLETON);
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		return getTable().getAlias() + ".totalsecs";
	}
}
