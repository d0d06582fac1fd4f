/*
 * Customizable review report controller. Like the defect report, it gives
 * AbstractDynReportController a group name, a ReviewListReport and the selectable columns and
 * filters. Unlike the defect report, it always adds the admin-defined review fields, with no
 * metrics check. The metadata info is created on first use and reused for both lists.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.MetaDataDynReportInfo;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbFilters;
import com.welvitro.ccollab.dynreport.impl.review.ReviewListReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Customizable review list report.
 *
 */
public final class ReportReviewList extends AbstractDynReportController
{
	public static final String REPORT_REVIEW_GROUP_NAME = "Customizable Review Reports";

	@Override
	protected String getReportGroupName()
	{
		return REPORT_REVIEW_GROUP_NAME;
	}

	@Override
	protected List<IDbColumn> getAllColumns()
	{
		ArrayList<IDbColumn> result = new ArrayList<IDbColumn>();

		result.addAll( ReviewDbColumnSingletons.getAllColumns( getEngine() ) );
		// The metadata columns always follow the built-in review columns.
		result.addAll( getReviewMetaDataInfo().getColumns() );

		return result;
	}

	@Override
	protected List<IDbFilter> getAllFilters()
	{
		ArrayList<IDbFilter> result = new ArrayList<IDbFilter>();

		// Date filters take the current user's time zone.
		result.addAll( ReviewDbFilters.getAllFilters( getEngine(), userCurrent.getTimeZone() ) );
		result.addAll( getReviewMetaDataInfo().getFilters() );

		return result;
	}

	@Override
	protected AbstractDynReport createDynReport()
	{
		return new ReviewListReport();
	}

	// helper

	private MetaDataDynReportInfo getReviewMetaDataInfo()
	{
		// The info is created on first use and kept, so columns and filters share one instance
		// built for AdminReviewFields keyed on r.review_id.
		if( metaDataInfoCache == null )
		{
			metaDataInfoCache = new MetaDataDynReportInfo( getEngine(), "AdminReviewFields", "r.review_id" );
		}

		return metaDataInfoCache;
	}

	/**
	 * Null until getReviewMetaDataInfo first runs, and never cleared afterwards.
	 */
	private MetaDataDynReportInfo metaDataInfoCache = null;
}
