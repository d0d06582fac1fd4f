/*
 * Supplies a report column for a user's full name. The constructor derives the superclass key from
 * the given prefix. getDataColumn builds a formatted display column whose header carries the title
 * prefix, and getFieldSql reads user_name through the user table's alias.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.IDataColumn;

/**
 * This column gets the full name of a user.
 */
public class DbColumnUserFullName extends AbstractDbColumn
{
	private final String titlePrefix;

    public DbColumnUserFullName( String tokenPrefix, String group, IDbTable userTable, String titlePrefix)
	{
		// The first argument is tokenPrefix with "UserName" appended, so a prefix of "author"
		// yields "authorUserName".
		super( tokenPrefix + "UserName", group, userTable);
		this.titlePrefix = titlePrefix;
	}

    /**
     * @see IDbColumn#getDataColumn()
     */
	@Override
	public IDataColumn getDataColumn()
    {
        return new DataColumnFormatted( titlePrefix + "Full Name");
    }

    /**
     * @see IDbColumn#getFieldSql(com.welvitro.database.IDatabaseDialect)
     */
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
    {
        return getTable().getAlias() + ".user_name";
    }
}
