/*
 * Supplies a report column for a user's login name. The constructor appends "UserLogin" to the
 * given prefix for the superclass. getDataColumn builds a plain display column, and getFieldSql
 * selects user_login through the user table's alias.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

/**
 * This column gets the user's login name.
 */
public class DbColumnUserLogin extends AbstractDbColumn
{
	private final String titlePrefix;

	public DbColumnUserLogin( String tokenPrefix, String group, IDbTable userTable, String titlePrefix)
	{
		super( tokenPrefix + "UserLogin", group, userTable);
		this.titlePrefix = titlePrefix;
	}

    /**
     * @see IDbColumn#getDataColumn()
     */
	@Override
	public IDataColumn getDataColumn()
    {
        // The header joins the title prefix and "Login" directly, so a prefix of "Author " gives
        // "Author Login".
        return new DataColumn( titlePrefix + "Login");
    }

    /**
     * @see IDbColumn#getFieldSql(com.welvitro.database.IDatabaseDialect)
     */
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
    {
        return getTable().getAlias() + ".user_login";
    }
}
