/*
 * Review column giving how many defects were found per hour of logged activity, shown with two
 * decimals. The defect count SQL is reused from DbColumnNumDefects.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;

import java.util.Arrays;
import java.util.List;

public class DbColumnDefectsPerHour extends AbstractDbColumn
{
	public static final DbColumnDefectsPerHour SINGLETON = new DbColumnDefectsPerHour();
	private static final String TOKEN = "defectsPerHour";
	private static final String TITLE = "{Defects} Per Hour";
	private static final String GROUP = "Review";
	private static final int NUM_DECIMAL_POINTS = 2;
	
	public DbColumnDefectsPerHour()
	{
		super(TOKEN, GROUP, DbTableActivitySummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnNumeric(TITLE, NUM_DECIMAL_POINTS);
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		String activity = DbTableActivitySummary.SINGLETON.getAlias();
		
		String seconds = activity + ".totalsecs";
		
		String numDefects = DbColumnNumDefects.SINGLETON.getFieldSql(dialect);
		
		// Scales the defect count by 3600 over total seconds. For example, 6 defects in 7200
		// seconds gives 6 * 3600.0 / 7200 = 3.0. The CASE yields NULL when no time was logged, so
		// the division by zero never runs, and the 3600.0 literal keeps the result from being an
		// integer division.
		return "(CASE WHEN " + seconds + " = 0 THEN NULL ELSE " + numDefects + " * 3600.0 / " + seconds + " END)";
	}
	
	@Override
	public List<? extends IDbTable> getTables()
	{
		// Lists the defect summary's table alongside the activity summary, since the expression
		// uses aliases from both.
		return Arrays.asList(new IDbTable[] {
				DbTableActivitySummary.SINGLETON,
				DbColumnNumDefects.SINGLETON.getTable()
			});
	}
}
