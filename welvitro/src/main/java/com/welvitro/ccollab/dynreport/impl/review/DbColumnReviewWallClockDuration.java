/*
 * Duration column for the span of a review's activity, read from the activity summary subquery.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumnDuration;
import com.welvitro.database.IDatabaseDialect;

public class DbColumnReviewWallClockDuration extends AbstractDbColumnDuration
{
    public DbColumnReviewWallClockDuration()
    {
        super("reviewWallDuration",
              "Review Wall-Clock Duration",
              "Review",
              DbTableActivitySummary.SINGLETON);
    }

    @Override
    public String getFieldSql( IDatabaseDialect dialect )
    {
        String activity = getTable().getAlias();
        // Parentheses keep the subtraction one term inside larger SQL; startsecs 100 and endsecs
        // 460 give 360.
        return "(" + activity + ".endsecs - " + activity + ".startsecs)";
    }
}
