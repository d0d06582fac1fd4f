/*
 * Numeric column giving a review's count of open defects from the defect summary table.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;

public class DbColumnNumOpenDefects extends AbstractDbColumn
{
	public DbColumnNumOpenDefects()
	{
		super("numOpenDefects", "Defects", DbTableDefectSummary.SINGLETON);
	}
	
	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnNumeric("Open {Defect} Count");
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		String numDefects = getTable().getAlias() + ".numOpenDefects";
		
		// Substitutes 0 when numOpenDefects is NULL, so a review without a summary value shows
		// zero open defects.
		return dialect.getSqlNullValueFunction(numDefects, "0");
	}
}
