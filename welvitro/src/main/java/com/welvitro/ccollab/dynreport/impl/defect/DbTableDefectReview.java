/*
 * Describes the review table as reached from a defect, under alias "dReview", with the table name
 * normalized by the dialect. Its join condition, dReview.review_id = d.defect_reviewid, names only
 * the defect alias, and getDependants returns an empty set.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

final class DbTableDefectReview implements IDbTable {
  public static final IDbTable SINGLETON = new DbTableDefectReview();

  private DbTableDefectReview() {
  }

  public Collection<IDbTable> getDependants() {
    return Collections.emptySet();
  }

  public String getAlias() {
    return "dReview";
  }

  public boolean isSubquery() {
    return false;
  }

  public String getTableSql(IDatabaseDialect dialect) {
    return dialect.getNormalizedTableName("review");
  }

  public String getTableJoinSql(IDatabaseDialect dialect) {
    return getAlias() + ".review_id = " + DbTableDefect.SINGLETON.getAlias() + ".defect_reviewid";
  }
}
