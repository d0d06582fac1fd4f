/*
 * Temporary redirect whose target depends on the string given at construction: a null or empty
 * value leads to the dashboard, and anything else leads to the login redirect built from that
 * value.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.webframework.TemporaryRedirectController;
import com.welvitro.util.Strings;

import java.net.URI;

/**
 * Redirects to the login page, or to the dashboard when there is no target.
 *
 */
public final class Login extends TemporaryRedirectController
{
	private final String redirectTo;

	public Login( String redirectTo )
	{
		this.redirectTo = redirectTo;
	}

	@Override
	protected URI getRedirect()
	{
		if( Strings.isNullOrEmpty( redirectTo ) )
			return WebUi.getDashboardLink();
		else
			return WebUi.getLoginRedirect( redirectTo );
	}


}
