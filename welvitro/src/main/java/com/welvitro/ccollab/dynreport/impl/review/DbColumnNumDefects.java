/*
 * Numeric column giving a review's defect count from the defect summary table. Its SINGLETON also
 * supplies the numerator for DbColumnDefectsPerHour.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;

public class DbColumnNumDefects extends AbstractDbColumn
{
	public static final DbColumnNumDefects SINGLETON = new DbColumnNumDefects();
	
	public DbColumnNumDefects()
	{
		super("numDefects", "Defects", DbTableDefectSummary.SINGLETON);
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnNumeric("{Defect} Count");
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		String numDefects = getTable().getAlias() + ".numDefects";
		
		// Substitutes 0 when numDefects is NULL. This shows defect-free reviews as zero, and the
		// defects-per-hour expression gets 0 rather than NULL from it.
		return dialect.getSqlNullValueFunction(numDefects, "0");
	}
}
