/*
 * Duration column giving the average time per participant in a review. It divides the activity
 * summary's total seconds by the participant count SQL borrowed from DbColumnNumParticipants.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumnDuration;
import com.welvitro.database.IDatabaseDialect;

import java.util.Arrays;
import java.util.List;

public class DbColumnAverageParticipantDuration extends AbstractDbColumnDuration
{
	public static final DbColumnAverageParticipantDuration SINGLETON = new DbColumnAverageParticipantDuration();
	private static final String TOKEN = "averageDuration";
	private static final String TITLE = "Average Participant Time";
	private static final String GROUP = "Review";
	
	public DbColumnAverageParticipantDuration()
	{
		super(TOKEN, TITLE, GROUP, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		String activity = DbTableActivitySummary.SINGLETON.getAlias();
		
		String numUsers = DbColumnNumParticipants.SINGLETON.getFieldSql(dialect);
		
		// Example: a totalsecs of 3600 with 4 participants gives 3600 / 4 = 900 seconds.
		return activity + ".totalsecs / " + numUsers;
	}
	
	@Override
	public List<? extends IDbTable> getTables()
	{
		// Returns both the activity summary and the participant count's table, because the field
		// SQL refers to aliases from each of them.
		return Arrays.asList(new IDbTable[] {
				DbTableActivitySummary.SINGLETON,
				DbColumnNumParticipants.SINGLETON.getTable()
			});
	}
}
