/*
 * Defines the review list report: the base table "review", queried under DbTableReview's alias,
 * offering the engine-dependent column set from ReviewDbColumnSingletons.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.AbstractDynReport;
import com.welvitro.ccollab.dynreport.IDbColumn;

import java.util.List;

public final class ReviewListReport extends AbstractDynReport {
	@Override
	protected String getBaseTable() {
		return "review";
	}

	@Override
	protected List<IDbColumn> getAllColumns(final Engine engine) {
		return ReviewDbColumnSingletons.getAllColumns(engine);
	}

	@Override
	protected String getBaseAlias() {
		return DbTableReview.SINGLETON.getAlias();
	}
}
