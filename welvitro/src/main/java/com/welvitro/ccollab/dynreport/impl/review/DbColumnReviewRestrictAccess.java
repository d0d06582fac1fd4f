/*
 * Report column that selects a review's review_privateview field through the table alias from the
 * parent class and shows it as a display name.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

public class DbColumnReviewRestrictAccess extends AbstractDbColumnReview {

    public DbColumnReviewRestrictAccess() {
        super("reviewPrivate");
    }

    @Override
    public IDataColumn getDataColumn() {
        return new DataColumn("Restrict Access");
    }

    @Override
    public String getFieldSql(IDatabaseDialect dialect) {
        return getTable().getAlias() + ".review_privateview";
    }

    @Override
    public Object postProcess(Object data) {
        // Only the first character of the stored value is read as the access code.
        ReviewAccess access = ReviewAccess.fromCode(data.toString().charAt(0));
        return access.getDisplayName();
    }
}
