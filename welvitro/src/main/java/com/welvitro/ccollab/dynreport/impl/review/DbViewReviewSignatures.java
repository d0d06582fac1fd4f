package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Table descriptor for review_signatures_view, reached only through SINGLETON. It joins to the
 * review table alone and needs no other tables.
 */
public final class DbViewReviewSignatures implements IDbTable {
	/**
	 * Singleton.
	 */
	public static final DbViewReviewSignatures SINGLETON = new DbViewReviewSignatures();

	private DbViewReviewSignatures() {
	}

	/**
	 * This table does not need any other tables joined for it to work.
	 */
	@Override
	public Collection<IDbTable> getDependants() {
		return Collections.emptySet();
	}

	/**
	 * Return the smallest unique name possible.
	 */
	@Override
	public String getAlias() {
		return "rs";
	}

	/**
	 * Not a subquery.
	 */
	@Override
	public boolean isSubquery() {
		return false;
	}

	/**
	 * Use the DialectTable's getName as sql.
	 * 
	 * @param dialect database-dialect
	 * @return a simple table.tablename string, to be used in from / join clauses
	 */
	@Override
	public String getTableSql(IDatabaseDialect dialect) {
		return getDialectTable(dialect).getName();
	}

	/**
	 * Join on reviewId and the review_id field.
	 * 
	 * @param dialect database-dialect
	 * @return a sql clause to join this table with the Review table.
	 */
	@Override
	public String getTableJoinSql(IDatabaseDialect dialect) {
		// Matches this view's reviewId field against review_id under the alias DbTableReview
		// returns, so that alias must be the one used in the FROM clause.
		return getDialectTable(dialect).getFieldWithAlias("reviewId") + " = " + DbTableReview.SINGLETON.getAlias() + ".review_id";
	}

	/**
	 * @return a jdbc-layer table object.
	 */
	public DialectTable getDialectTable(IDatabaseDialect dialect) {
		// A new DialectTable is built on every call. The alias is set so that field references
		// come out prefixed with "rs".
		final DialectTable result = new DialectTable(dialect, "review_signatures_view");
		result.setAlias(getAlias());
		return result;
	}
}
