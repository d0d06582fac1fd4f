/*
 * Handles bad-request errors forwarded by the servlet container. It logs the originally requested
 * URI and the referrer, then sends the user to the dashboard through Home with an error naming
 * that URI. A bad post to j_security_check is redirected instead of being reported, and the page
 * turns login redirects off.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.CleanHtmlPageController;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ErrorCode400Handler extends CleanHtmlPageController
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
		// The container stores the URI of the failed request in this attribute when it forwards to
		// an error page; it can be null, which defaultString turns into an empty string below.
		String originalRequested = ( String ) getRequest().getAttribute( "javax.servlet.forward.request_uri" );
		String referrer = getRequest().getHeader( "Referer" );
		getLog().info( "ErrorCode400Handler requested=" + originalRequested + " referrer=" + referrer );

		if( StringUtils.defaultString( originalRequested ).endsWith( "/j_security_check" ) )
		{
			try
			{
				// redirect instead of showing an error for a bad login post
				getResponse().sendRedirect( getRequest().getRequestURI() );
				// The redirect has already been sent, so no controller is returned.
				return null;
			}
			catch( IOException e )
			{
				// The IOException from sendRedirect is rethrown unchecked because doPageLoad
				// declares no checked exceptions.
				throw new RuntimeException( "Error sending redirect to login page from j_security_check", e );
			}
		}

		Controller redirect = new Home();
		redirect.appendError( "The request for this page is invalid: " + originalRequested );
		return redirect;
	}

	@Override
	public void print( HtmlWriter out ) throws IOException, CollabException
	{
	}


	@Override
	public boolean isWantLoginRedirect()
	{
		return false;
	}
}
