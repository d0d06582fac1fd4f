/*
 * Report column headed Template that selects the name field of the review template table joined by
 * DbTableWorkflow.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

public class DbColumnWorkflowName extends AbstractDbColumn {

    public DbColumnWorkflowName() {
        super("workflowName", "Review", DbTableWorkflow.SINGLETON);
    }

    @Override
    public IDataColumn getDataColumn() {
        return new DataColumn("Template");
    }

    @Override
    public String getFieldSql(IDatabaseDialect dialect) {
        // The column prefix comes from the dialect, matching how DbTableWorkflow builds its _id
        // join field.
        return getTable().getAlias() + "." + dialect.getNormalizedTableNameForFields("reviewtemplate") + "_name";
    }
}
