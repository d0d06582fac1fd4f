/*
 * Builds the rework-step activity for the review header. It hands the injected view, system
 * globals, API client, error handler and refresh context to the shared rework activity, then gives
 * the view the plural label the system uses for defects.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.rework;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.rework.ReworkActivityCommon;

public class HeaderReworkActivity extends ReworkActivityCommon {

	public interface HeaderReworkActivityFactory {
		HeaderReworkActivity create(IModelRefreshContext<? extends IUnversionedReviewSummary> context);
	}

	@Inject
	public HeaderReworkActivity(IHeaderReworkView view,
			IUnversionedClientSystemGlobals systemGlobals,
			IUnversionedClientApiAsync api, 
			IErrorHandler errorHandler,
			@Assisted IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super(view, systemGlobals, api, errorHandler, context);
		// Runs after the shared setup; HeaderReworkViewImpl ignores a null or empty label and
		// keeps its own default name.
		view.setDefectsName(systemGlobals.getDefectsLabelPlural());
	}

}
