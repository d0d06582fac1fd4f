/*
 * Review-table column that selects the stored phase code and turns it into a readable phase name
 * after the query.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

public class DbColumnPhaseName extends AbstractDbColumn
{
	public DbColumnPhaseName()
	{
		super("phase", "Review", DbTableReview.SINGLETON);
	}
	
	@Override
	public IDataColumn getDataColumn()
	{
		return new DataColumn("Phase");
	}
	
	@Override
	public String getFieldSql(IDatabaseDialect dialect)
	{
		return getTable().getAlias() + ".review_phaseid";
	}
	
	@Override
	public Object postProcess(Object data)
	{
		// Expects a numeric value. When fromDbCode finds no phase for the code, "N/A" is shown
		// instead of a name.
		Phase phase = Phase.fromDbCode(((Number)data).intValue());
		if (phase == null) {
			return "N/A";
		}
		return phase.getName();
	}
}
