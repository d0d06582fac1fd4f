/*
 * Base for filters bound to one column: it holds a group, token and title and reports that column
 * as its only referenced column. The one-argument constructor derives all three from the column,
 * with the data column's title as the title and toJavaIdentifier of that title plus Filter as the
 * token.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.util.Strings;

public abstract class AbstractDbFilterSingleColumn implements IDbFilter
{
   public static final String FILTER_STRING = "Filter";
	private final String group;
	private final String token;
	private final String title;
	private final IDbColumn column;

	public AbstractDbFilterSingleColumn(String group, String token, String title, IDbColumn column)
	{
		this.group = group;
		this.token = token;
		this.title = title;
		this.column = column;
	}

	public AbstractDbFilterSingleColumn(IDbColumn column)
	{
		this(column.getGroup(), Strings.toJavaIdentifier(column.getDataColumn().getTitle()) + FILTER_STRING,
		   column.getDataColumn().getTitle(), column);
	}

	// IDbFilter interface
	public IDbColumn[] getReferencedColumns()
	{
		// Returns a new array on each call, so changes a caller makes to it do not reach the
		// filter.
		return new IDbColumn[] { this.column };
	}

	public String getGroup()
	{
		return group;
	}

	public String getToken()
	{
		return token;
	}

	public String getTitle()
	{
		return title;
	}

	protected final IDbColumn getColumn()
	{
		return column;
	}

	protected final String getFieldSql(IDatabaseDialect dbmsDialect, Engine engine)
	{
		// The engine argument is not used; the column's own field SQL is returned.
		return this.column.getFieldSql(dbmsDialect);
	}
}
