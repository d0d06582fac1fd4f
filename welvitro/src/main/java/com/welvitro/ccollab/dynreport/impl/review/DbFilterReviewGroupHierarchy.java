/*
 * Group-hierarchy filter for reviews: each of the three SQL hooks the parent class calls resolves
 * the supplied column's SQL expression for the current dialect and hands it to the parent's
 * matching condition builder, for the children, the group itself or the descendants.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterGroupHierarchy;
import com.welvitro.database.IDatabaseDialect;

/**
 * Implementation of AbstractDbFilterGroupHierarchy for Review groups.
 */
public class DbFilterReviewGroupHierarchy extends AbstractDbFilterGroupHierarchy
{
    /**
     * Column whose SQL expression names the group id being filtered; it is resolved per dialect on
     * each call rather than stored as text.
     */
    private IDbColumn groupIdCol;

    public DbFilterReviewGroupHierarchy( String group, String title, IDbColumn groupIdCol )
    {
        super(group, title);
        this.groupIdCol = groupIdCol;
    }

    @Override
    protected String getChildrenSql( IDatabaseDialect dialect )
    {
        String groupIdCol = getGroupIdCol(dialect);
        return getChildrenSqlCondition(dialect, groupIdCol);
    }

    @Override
    protected String getGroupIdSql( IDatabaseDialect dialect )
    {
        String groupIdCol = getGroupIdCol(dialect);
        return getGroupIdSqlCondition(dialect, groupIdCol);
    }

    @Override
    protected String getDescendantsSql( IDatabaseDialect dialect )
    {
        String groupIdCol = getGroupIdCol(dialect);
        return getDescendantsSqlCondition(dialect, groupIdCol);
    }

    protected String getGroupIdCol( IDatabaseDialect dialect )
    {
        return groupIdCol.getFieldSql(dialect);
    }
}
