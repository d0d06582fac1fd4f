/*
 * Duration column that reads the reviewersecs total from the activity summary subquery passed to
 * the parent constructor, which sums the durations of activities coded R for each review.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumnDuration;
import com.welvitro.database.IDatabaseDialect;

public class DbColumnReviewReviewerDuration extends AbstractDbColumnDuration
{
    public DbColumnReviewReviewerDuration()
    {
        super("reviewerDuration",
              "Reviewer Time",
              "Review",
              DbTableActivitySummary.SINGLETON);
    }

    @Override
    public String getFieldSql( IDatabaseDialect dialect )
    {
        return getTable().getAlias() + ".reviewersecs";
    }
}
