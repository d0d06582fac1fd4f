/*
 * Defines a report column that selects dReview.review_id from the defect review table and shows it
 * under the title "Review ID", the same SQL and display type as DEFECT_REVIEW_ID, but marked with
 * IDbColumnInvisible; the token comes from the caller.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewId;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.IDataColumn;

public class DefectDbColumnReviewIdSecret extends AbstractDbColumn implements IDbColumnInvisible {

  public DefectDbColumnReviewIdSecret(String token) {
    super(token, DefectDbColumnSingletons.GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON);
  }

  public IDataColumn getDataColumn() {
    return new DbColumnReviewId.DataColumnReviewId("Review ID");
  }

  public String getFieldSql(IDatabaseDialect dialect) {
    return getTable().getAlias() + ".review_id";
  }
}
