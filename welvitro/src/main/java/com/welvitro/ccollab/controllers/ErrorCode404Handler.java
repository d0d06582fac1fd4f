/*
 * Handles not-found errors forwarded by the container by returning a Home controller, which
 * redirects to the dashboard, with an error naming the missing URI. A miss on j_security_check
 * goes to the dashboard silently and is not logged. print only logs a warning, since doPageLoad
 * always returns a redirect.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.CleanHtmlPageController;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ErrorCode404Handler extends CleanHtmlPageController
{
	@Override
	public String getHelpContextToken()
	{
		// no help for this page
		return null;
	}

	@Override
	public Controller doPageLoad( boolean fillFormSuccessful )
	{
		Controller redirect = new Home();

		String originalRequested = ( String ) getRequest().getAttribute( "javax.servlet.forward.request_uri" );
		String referrer = getRequest().getHeader( "Referer" );

		// defaultString maps a null forward URI to an empty string, so a request that was not
		// forwarded never takes this branch.
		if( StringUtils.defaultString( originalRequested ).endsWith( "/j_security_check" ) )
		{
			return redirect;
		}

		getLog().info( "ErrorCode404Handler requested=" + originalRequested + " referrer=" + referrer );

		redirect.appendError( "The page you requested was not available: " + originalRequested );
		return redirect;
	}

	@Override
	public void print( HtmlWriter out ) throws IOException, CollabException
	{
		getLog().warn( "ErrorCode404Handler should never be printing" );
	}

	@Override
	public boolean isWantLoginRedirect()
	{
		return false;
	}
}
