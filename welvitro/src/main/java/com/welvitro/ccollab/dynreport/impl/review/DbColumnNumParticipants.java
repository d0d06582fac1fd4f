/*
 * Numeric column giving a review's participant count from the participant summary table. Its
 * SINGLETON supplies the divisor SQL for DbColumnAverageParticipantDuration.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;

public class DbColumnNumParticipants extends AbstractDbColumn
{
	public static final DbColumnNumParticipants SINGLETON = new DbColumnNumParticipants();
	
	public DbColumnNumParticipants()
	{
		super("numParticipants", "Review", DbTableParticipantSummary.SINGLETON);
	}
	
	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnNumeric("Number of Participants");
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		// Returns the raw num_participants field. Unlike the comment and defect counts, no
		// NULL-to-zero substitution is applied here.
		return getTable().getAlias() + ".num_participants";
	}
}
