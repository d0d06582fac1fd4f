/*
 * Plain table for the review template table under alias workflow, joined where its id equals the
 * review's review_customfieldtemplateid; DbColumnWorkflowName reads the template name through it.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Singleton for the review template table joined to the review's template.
 */
public final class DbTableWorkflow implements IDbTable {
    public static final IDbTable SINGLETON = new DbTableWorkflow();

    private DbTableWorkflow() {
    }
    
    @Override
    public Collection<IDbTable> getDependants() {
        return Collections.emptySet();
    }

    @Override
    public String getAlias() {
        return "workflow";
    }

    @Override
    public boolean isSubquery() {
        // False because getTableSql gives a bare table name, not a SELECT.
        return false;
    }

    @Override
    public String getTableSql(IDatabaseDialect dialect) {
        return dialect.getNormalizedTableName("reviewtemplate");
    }

    @Override
    public String getTableJoinSql(IDatabaseDialect dialect) {
        String reviewTemplateFieldName = dialect.getNormalizedTableNameForFields("reviewtemplate");
        String reviewTemplateId = getAlias() + "." + reviewTemplateFieldName + "_id";
        // The join reads workflow.<prefix>_id = r.review_customfieldtemplateid, with the prefix
        // taken from the dialect's field naming as in DbColumnWorkflowName.
        String reviewTableLinkId = DbTableReview.SINGLETON.getAlias() + ".review_customfieldtemplateid";
        return reviewTemplateId + " = " + reviewTableLinkId;
    }
}
