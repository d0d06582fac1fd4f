/*
 * Subquery table that groups the activity table into one row per review, giving earliest start,
 * latest end, total time and the time split by activity codes R and A, all in seconds; it joins to
 * the review table on review id, and the duration columns read from it.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public class DbTableActivitySummary implements IDbTable
{
    public static final IDbTable SINGLETON = new DbTableActivitySummary();

    @Override
    public Collection<IDbTable> getDependants()
    {
        return Collections.emptySet();
    }


    @Override
    public String getAlias()
    {
        return "act_summary";
    }


    @Override
    public boolean isSubquery()
    {
        return true;
    }


    @Override
    public String getTableSql( IDatabaseDialect dialect )
    {
        // Codes go through the dialect so they are written as string literals the database
        // accepts.
        String constR = dialect.getStringConstant("R");
        String constA = dialect.getStringConstant("A");
        String activityTable = dialect.getNormalizedTableName("activity");
        String sqlMinStartSecs = dialect.getSqlMinFunction("a.activity_startsecs");
        // Latest end is the largest start plus duration; activities at 100 lasting 60 and at 200
        // lasting 30 give 230.
        String sqlMaxEndSecs = dialect.getSqlMaxFunction("a.activity_startsecs + a.activity_durationsecs");
        String sqlTotalSecs = dialect.getSqlSumFunction("a.activity_durationsecs");
        // Each row adds its duration when the code matches R and 0 otherwise, so the sum is
        // reviewer time only.
        String sqlReviewerSecs = dialect.getSqlSumFunction(
                dialect.getSqlConditionalFunction("a.activity_code", constR,
                        "a.activity_durationsecs", "0"));
        String sqlAuthorSecs = dialect.getSqlSumFunction(
                dialect.getSqlConditionalFunction("a.activity_code", constA,
                        "a.activity_durationsecs", "0"));

        return "( SELECT a.activity_reviewid,"
               + sqlMinStartSecs + " startsecs,"
               + sqlMaxEndSecs + " endsecs,"
               + sqlTotalSecs + " totalsecs,"
               + sqlReviewerSecs + " reviewersecs,"
               + sqlAuthorSecs + " authorsecs"
               + " FROM " + activityTable + " a"
               + " GROUP BY a.activity_reviewid)";
    }


    @Override
    public String getTableJoinSql( IDatabaseDialect dialect )
    {
        return getAlias() + ".activity_reviewid = " + DbTableReview.SINGLETON.getAlias() + ".review_id";
    }
}
