/*
 * Header variant of the common inspecting activity: it takes all its behaviour from the base and
 * also blanks the view's approve label when stopped. The factory creates one activity for each
 * refresh context.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.inspecting;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.inspecting.InspectingActivityCommon;

public class HeaderInspectingActivity extends InspectingActivityCommon {
	private final IHeaderInspectingView view;

	@Inject
	public HeaderInspectingActivity(final IHeaderInspectingView view, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, @Assisted final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		// The base receives the view as well; it is also kept here so onStop can reach it.
		super(view, api, errorHandler, context);
		this.view = view;
	}

	@Override
	public void onStop() {
		// The base stop logic runs before the label is cleared.
		super.onStop();
		// nullToEmpty(null) yields an empty string, so the approve label is blanked.
		view.setApproveLabel(Strings.nullToEmpty(null));
	}

	public interface HeaderInspectingActivityFactory {
		public HeaderInspectingActivity create(final IModelRefreshContext<? extends IUnversionedReviewSummary> context);
	}
}
