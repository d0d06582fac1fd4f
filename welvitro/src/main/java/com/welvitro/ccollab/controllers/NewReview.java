/*
 * Permanent redirect driven by the reviewid page parameter: without it the value defaults to -1
 * and the request goes to the dashboard, otherwise it goes to that review's summary, so
 * reviewid=42 leads to the summary link for review 42.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.webframework.PermanentRedirectController;

import java.net.URI;

/**
 * Redirects to the review summary, or to the dashboard when no review id is given.
 */
@Deprecated
public class NewReview extends PermanentRedirectController
{
	@Override
	protected URI getRedirect()
	{
		URI redirect;
		int reviewId = registerPageStateInteger( "reviewid", -1 );
		if( reviewId == -1 )
		{
			redirect = WebUi.getDashboardLink();
		}
		else
		{
			redirect = WebUi.getReviewSummaryLink( reviewId );
		}
		return redirect;
	}


}
