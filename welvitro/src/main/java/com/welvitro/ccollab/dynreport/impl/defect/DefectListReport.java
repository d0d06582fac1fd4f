/*
 * Plugs the defect table into the generic dynamic report. AbstractDynReport asks it for the base
 * table name, the base alias and the full column list, which comes from DefectDbColumnSingletons
 * for the given engine.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.List;

public final class DefectListReport extends AbstractDynReport
{
	public DefectListReport()
	{
	}
	
	@Override
	protected String getBaseTable()
	{
		return "defect";
	}
	
	@Override
	protected List<IDbColumn> getAllColumns(Engine engine)
	{
		return DefectDbColumnSingletons.getAllColumns(engine);
	}

	@Override
	protected String getBaseAlias()
	{
		return DbTableDefect.SINGLETON.getAlias();
	}
}
