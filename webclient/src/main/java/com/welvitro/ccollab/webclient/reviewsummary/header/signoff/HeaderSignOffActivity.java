/*
 * Creates the header's sign-off activity. It passes the injected view, system globals, API client,
 * HTML linkifier, error handler and the assisted refresh context unchanged to the shared sign-off
 * activity, and adds no behaviour of its own.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.signoff;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.signoff.SignOffActivityCommon;

public class HeaderSignOffActivity extends SignOffActivityCommon {

	/**
	 * Callers supply only the refresh context; assisted injection fills the remaining constructor
	 * arguments.
	 */
	public interface HeaderSignOffActivityFactory {
		HeaderSignOffActivity create(IModelRefreshContext<? extends IUnversionedReviewSummary> context);
	}

	@Inject
	public HeaderSignOffActivity(IHeaderSignOffView view, IUnversionedClientSystemGlobals systemGlobals,
			IUnversionedClientApiAsync api, IHtmlLinkifier linkifier,
			IErrorHandler errorHandler,
			@Assisted IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
		super(view, systemGlobals, api, linkifier, errorHandler, context);
	}
}
