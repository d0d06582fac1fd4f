/*
 * The same string filter for large-text columns: getSql repeats the parent's steps but, when the
 * dialect reports CLOB support, wraps the field in TO_CHAR before building the comparison
 * expression.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;

public class DbFilterStringBig extends DbFilterString {
	public DbFilterStringBig(IDbColumn column) {
		super(column);
	}

	public String getSql(final IDatabaseDialect dialect, final Engine engine) {
		if (!isFilterSpecified()) {
			return null;
		}

		final String type = input.getFilterType();
		final String target = input.getFilterTarget();

		String fieldSql = getFieldSql(dialect, engine);
		if (dialect.isClobSupported()) {
			fieldSql = String.format("TO_CHAR(%s)", fieldSql);
		}
		return getCompareExpression(dialect, type, fieldSql, target);
	}
}
