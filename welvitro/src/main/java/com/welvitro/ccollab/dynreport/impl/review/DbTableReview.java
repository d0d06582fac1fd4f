/*
 * Base review table under alias r, which every other table here joins to; it has no table SQL,
 * join condition or dependants of its own, so those methods return null or an empty set, and it is
 * not a subquery.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Singleton for the review table, aliased "r".
 */
public final class DbTableReview implements IDbTable
{
    public static final IDbTable SINGLETON = new DbTableReview();

    private DbTableReview()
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
        return "r";
    }

    @Override
    public boolean isSubquery()
    {
        return false;
    }

    @Override
    public String getTableSql( IDatabaseDialect dialect )
    {
        return null;
    }

    @Override
    public String getTableJoinSql( IDatabaseDialect dialect )
    {
        return null;
    }
}
