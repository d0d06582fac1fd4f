/*
 * Represents the report's base user table as one shared instance with alias "u". It depends on no
 * other table and is not a subquery.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public final class DbTableBaseUser implements IDbTable {

	public static final String TABLE_NAME = "user";
	
	public static final IDbTable SINGLETON = new DbTableBaseUser();
	
	private DbTableBaseUser() {
		
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}
	
	@Override
	public String getAlias() {
		return "u";
	}

	@Override
	public boolean isSubquery() {
		return false;
	}

	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		// Returns null for both table and join SQL; UserListReport supplies TABLE_NAME and this
		// alias as its base table instead.
		return null;
	}
	
	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		return null;
	}

}
