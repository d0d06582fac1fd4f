/*
 * Defines the user list report over the user table with base alias "u", the alias that user column
 * SQL and subquery joins refer to. Its columns come from UserDbColumnSingletons.
 */
package com.welvitro.ccollab.dynreport.impl.user;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.List;

public final class UserListReport extends AbstractDynReport {

	@Override
	protected String getBaseTable() {
		return DbTableBaseUser.TABLE_NAME;
	}

	@Override
	protected List<IDbColumn> getAllColumns(Engine engine) {
		return UserDbColumnSingletons.getAllColumns(engine);
	}
	
	@Override
	protected String getBaseAlias() {
		return DbTableBaseUser.SINGLETON.getAlias();
	}

}
