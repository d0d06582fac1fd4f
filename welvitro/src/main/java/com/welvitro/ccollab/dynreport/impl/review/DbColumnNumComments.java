/*
 * Numeric column giving a review's comment count from the comment summary table.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;

public class DbColumnNumComments extends AbstractDbColumn
{
	public DbColumnNumComments()
	{
		super("numComments", "Comments", DbTableCommentSummary.SINGLETON);
	}
	
	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnNumeric("Comment Count");
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{		
		String numComments = getTable().getAlias() + ".numComments";
		
		// Substitutes 0 when numComments is NULL, so a review with no comment summary value counts
		// as zero rather than showing blank.
		return dialect.getSqlNullValueFunction(numComments, "0");
	}
}
