/*
 * Plain table, not a subquery, for the group description table under alias g, joined to the review
 * table through its review_groupid field.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Singleton for the group table joined to the review's group.
 */
public final class DbTableGroup implements IDbTable {
    public static final IDbTable SINGLETON = new DbTableGroup();

    private DbTableGroup() {
    }

    @Override
    public Collection<IDbTable> getDependants() {
        return Collections.emptySet();
    }

    @Override
    public String getAlias() {
        return "g";
    }

    @Override
    public boolean isSubquery() {
        // False here, unlike the summary subqueries, since the table text is a bare name rather
        // than a SELECT.
        return false;
    }

    @Override
    public String getTableSql(IDatabaseDialect dialect) {
        return dialect.getNormalizedTableName("groupdescription");
    }

    @Override
    public String getTableJoinSql(IDatabaseDialect dialect) {
        // Field prefix comes from its own dialect call, separate from the table name; the result
        // reads g.<prefix>_id = r.review_groupid.
        String groupFieldName = dialect.getNormalizedTableNameForFields("groupdescription");
        String groupId = getAlias() + "." + groupFieldName + "_id";
        String reviewTableLinkId = DbTableReview.SINGLETON.getAlias() + ".review_groupid";
        return groupId + " = " + reviewTableLinkId;
    }
}
