/*
 * Customizable defect report controller that gives AbstractDynReportController its group name, a
 * DefectListReport, and the columns and filters users can choose from. The built-in defect columns
 * and filters always come first. The admin-defined defect fields from the metadata info are added
 * only when the system collects metrics. That info is built once per controller and reused for
 * both lists.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.MetaDataDynReportInfo;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.defect.DefectDbFilters;
import com.welvitro.ccollab.dynreport.impl.defect.DefectListReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Customizable defect list report.
 *
 */
public final class ReportDefectList extends AbstractDynReportController
{
	public static final String REPORT_DEFECT_GROUP_NAME = "Customizable Defect Reports";

	@Override
	protected String getReportGroupName()
	{
		return REPORT_DEFECT_GROUP_NAME;
	}

	@Override
	protected List<IDbColumn> getAllColumns()
	{
		ArrayList<IDbColumn> result = new ArrayList<IDbColumn>();

		// The built-in columns are added first, so they always come before the metadata columns.
		result.addAll( DefectDbColumnSingletons.getAllColumns( getEngine() ) );

		if( getEngine().getSystemGlobals().getCollectMetrics() )
		{
			result.addAll( getDefectMetaDataInfo().getColumns() );
		}

		return result;
	}

	@Override
	protected List<IDbFilter> getAllFilters()
	{
		ArrayList<IDbFilter> result = new ArrayList<IDbFilter>();

		// Date filters take the current user's time zone.
		result.addAll( DefectDbFilters.getDefectFilters( getEngine(), userCurrent.getTimeZone() ) );

		if( getEngine().getSystemGlobals().getCollectMetrics() )
		{
			result.addAll( getDefectMetaDataInfo().getFilters() );
		}

		return result;
	}

	@Override
	protected AbstractDynReport createDynReport()
	{
		return new DefectListReport();
	}

	// helper

	private MetaDataDynReportInfo getDefectMetaDataInfo()
	{
		// The info is created on first use and kept, so columns and filters share one instance
		// built for AdminDefectFields keyed on d.defect_id.
		if( metaDataInfoCache == null )
		{
			metaDataInfoCache = new MetaDataDynReportInfo( getEngine(), "AdminDefectFields", "d.defect_id" );
		}

		return metaDataInfoCache;
	}

	/**
	 * Null until getDefectMetaDataInfo first runs, and never cleared afterwards.
	 */
	private MetaDataDynReportInfo metaDataInfoCache = null;
}
