/*
 * Describes a join to the user table under a given alias, using a fixed join condition.
 * SINGLETON_REVIEW_CREATOR joins it as rCreat on the review table's creator id. The table has no
 * dependants and is never a subquery.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.review.DbTableReview;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public final class DbTableUser implements IDbTable {
	public static final IDbTable SINGLETON_REVIEW_CREATOR = new DbTableUser("rCreat", DbTableReview.SINGLETON.getAlias() + ".review_creatorid = rCreat.user_id");
	
	private final String alias;
	private final String joinRule;
	
	public DbTableUser(final String alias, final String joinRule) {
		this.alias = alias;
		this.joinRule = joinRule;
	}

	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public boolean isSubquery() {
		return false;
	}

	@Override
	public String getTableSql(final IDatabaseDialect dialect) {
		return dialect.getNormalizedTableName("user");
	}

	@Override
	public String getTableJoinSql(final IDatabaseDialect dialect) {
		// The rule is returned unchanged for every dialect, so it must already be valid SQL for
		// each one.
		return joinRule;
	}
}
