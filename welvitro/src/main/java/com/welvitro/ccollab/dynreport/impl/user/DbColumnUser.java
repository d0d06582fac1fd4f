/*
 * Maps a report column to one field of the base user table. The SQL side qualifies the field with
 * the shared base table alias, and a display column supplies the title. Shorter constructors chain
 * down to the first, defaulting the title to the token and capitalizing it.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

import org.apache.commons.lang.WordUtils;

/**
 * Basic class for User table columns
 */
public class DbColumnUser extends AbstractDbColumn {
	private IDataColumn dataColumn;
	
	public DbColumnUser(String token, DataColumn dataColumn) {
		super(token, "User", DbTableBaseUser.SINGLETON);
		this.dataColumn = dataColumn;
	}
	
	public DbColumnUser(String token, String columnTitle) {
		// WordUtils.capitalize upper-cases only letters that follow whitespace, so "e-mail"
		// becomes "E-mail".
		this(token, new DataColumn(WordUtils.capitalize(columnTitle)));
	}
	
	public DbColumnUser(String token) {
		this(token, token);
	}

	/**
	 * by default use table alias and token for a field name.
	 */
	@Override
	public String getFieldSql(IDatabaseDialect dialect) {
		String tableName = DbTableBaseUser.TABLE_NAME;
		
		tableName = dialect.getNormalizedTableNameForFields(tableName);
		
		return getTable().getAlias() + "." + dialect.getNormalizedFieldName(tableName, getToken());
	}

	@Override
	public IDataColumn getDataColumn() {
		return dataColumn;
	}
}
