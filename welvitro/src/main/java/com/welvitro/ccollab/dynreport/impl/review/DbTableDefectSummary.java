package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Singleton for the dynamic table that calculates summary information about the defects for a review.
 */
public final class DbTableDefectSummary implements IDbTable
{
    public static final IDbTable SINGLETON = new DbTableDefectSummary();

    private DbTableDefectSummary()
    {
    }
    
    @Override
    public Collection<IDbTable> getDependants()
    {
        return Collections.emptySet();
    }

    @Override
    public String getAlias()
    {
        return "defect_summary";
    }

    /**
     * @return true, since we're joining on this table, this table will not be listed in the from statement.
     */
    @Override
    public boolean isSubquery()
    {
        return true;
    }

    @Override
    public String getTableSql( IDatabaseDialect dialect )
    {
        String defectTable = dialect.getNormalizedTableName("defect");
        // numDefects counts every defect of the review whatever its state.
        String count = dialect.getSqlCountFunction("defect_id");
        // Adds 1 only for state 'O'; e.g. three defects with one in state 'O' give numDefects 3
        // and numOpenDefects 1.
        String openDefectCondition = dialect.getSqlConditionalFunction("d.defect_state", dialect.getStringConstant('O'), "1", "0");
        // Reviews without defects produce no row.
        return "( SELECT d.defect_reviewid"
               + "," + count + " numDefects"
               + ",SUM(" + openDefectCondition + ") numOpenDefects"
               + " FROM " + defectTable + " d"
               + " GROUP BY d.defect_reviewid)";
    }

    @Override
    public String getTableJoinSql( IDatabaseDialect dialect )
    {
        return getAlias() + ".defect_reviewid = " +
                DbTableReview.SINGLETON.getAlias() + ".review_id";
    }
}
