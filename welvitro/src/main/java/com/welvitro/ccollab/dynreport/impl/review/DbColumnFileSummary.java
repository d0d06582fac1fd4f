/*
 * Generic numeric column in the "Files" group over DbTableFileSummary. The creator supplies its
 * token, its title and its SQL expression.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;

public class DbColumnFileSummary extends AbstractDbColumn
{
	private final String title;
	private final String fieldName;

	public DbColumnFileSummary(String token, String title, String fieldName)
	{
		super(token, "Files", DbTableFileSummary.SINGLETON);
		
		this.title = title;
		this.fieldName = fieldName;
	}

	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumnNumeric(title);
	}

	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		// Returns fieldName verbatim with no table alias added, so callers must pass an expression
		// that already resolves in the query.
		return fieldName;
	}
}
