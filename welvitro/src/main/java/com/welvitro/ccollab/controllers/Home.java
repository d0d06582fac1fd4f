/*
 * Controller that answers with a temporary redirect to the dashboard link; other controllers
 * return it from doPageLoad to send the user there with a message or error.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.webframework.TemporaryRedirectController;

import java.net.URI;

/**
 * Redirects to the dashboard.
 */
@Deprecated
public final class Home extends TemporaryRedirectController
{
	@Override
	protected URI getRedirect()
	{
		return WebUi.getDashboardLink();
	}
}
