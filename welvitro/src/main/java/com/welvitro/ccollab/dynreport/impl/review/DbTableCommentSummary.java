package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.database.AbstractCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Singleton for the dynamic table that calculates summary information about the comments for a review.
 */
public final class DbTableCommentSummary implements IDbTable
{
    public static final IDbTable SINGLETON = new DbTableCommentSummary();

    private DbTableCommentSummary()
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
        return "comment_summary";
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
        // Only comments in the SENT publish state are aggregated; reviews with none have no row.
        String commentTable = dialect.getNormalizedTableName("comment");
        // Counts only the comment types that count for metrics.
        String sqlCommentCounter = dialect.getSqlConditionalFunction(
                "c.comment_type IN " +
                AbstractCollaboratorStoredProcedures.getInClauseForCommentsCountingForMetrics(dialect),
                "1", "0");
        // comment_latest covers every sent comment, including types that numComments leaves out,
        // so it can be set while numComments is 0.
        String sqlMaxDate = dialect.getSqlMaxFunction( "comment_createdon" );
        return "( SELECT c.comment_reviewid"
               + ",SUM(" + sqlCommentCounter + ") numComments"
               + "," + sqlMaxDate + " comment_latest"
               + " FROM " + commentTable + " c"
               + " WHERE c.comment_publishstate = " + dialect.getStringConstant( PublishState.SENT.getCode() )
               + " GROUP BY c.comment_reviewid)";
    }

    @Override
    public String getTableJoinSql( IDatabaseDialect dialect )
    {
        // One row per review id, so the join adds no duplicate review rows.
        return getAlias() + ".comment_reviewid = " +
                DbTableReview.SINGLETON.getAlias() + ".review_id";
    }
}
