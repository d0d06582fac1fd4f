/*
 * Subquery giving each review's number of assignment rows as num_participants under alias
 * numUsers, joined back to the review table on review_id; it lists the review table as a
 * dependant.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Arrays;
import java.util.Collection;

class DbTableParticipantSummary implements IDbTable {
    static final IDbTable SINGLETON = new DbTableParticipantSummary();

    @Override
    public String getAlias() {
        return "numUsers";
    }

    @Override
    public Collection<IDbTable> getDependants() {
        return Arrays.asList(DbTableReview.SINGLETON);
    }

    @Override
    public String getTableSql(IDatabaseDialect dialect) {
        String review = dialect.getNormalizedTableName("review");
        String assign = dialect.getNormalizedTableName("assignment");
        String assignField = dialect.getNormalizedTableNameForFields("assignment");
        // Assignment field names are normalized through the dialect, while review_id is written
        // literally.
        String aRevId = dialect.getNormalizedFieldName(assignField, "reviewid");
        String aUserId = dialect.getNormalizedFieldName(assignField, "userid");
        // The inner join means a review with no assignments has no row here; a user with two
        // assignment rows is counted twice, since the count is not distinct.
        return "(SELECT r.review_id review_id, count(a." + aUserId + ") num_participants FROM "
                + review + " r INNER JOIN "
                + assign + " a ON (r.review_id = a." + aRevId + ") GROUP BY r.review_id)";
    }

    @Override
    public String getTableJoinSql(IDatabaseDialect dialect) {
        String review = DbTableReview.SINGLETON.getAlias();
        String numUsers = getAlias();
        return review + ".review_id = " + numUsers + ".review_id";
    }

    @Override
    public boolean isSubquery() {
        return true;
    }

}
