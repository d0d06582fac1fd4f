/*
 * Logout page. doPageLoad logs the user out once the parent load asks for no redirect. The
 * response headers then turn the reply into a temporary redirect to the dashboard path and flag it
 * as not logged in. The page body is a short notice with a link back to log in, printed without
 * the standard wrapper, without requiring login and without updating user activity.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Handles a user logging out.
 */
public class Logout extends HtmlPageController
{
	@Override
	public String getPageTitle()
	{
		return ( "Thank you for using " + Product.current.getProductName() );
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.LOGOFF;
	}

	@Override
	public String getHelpContextToken()
	{
		return "ws-user-login";
	}

	@Override
	public Controller doPageLoad( boolean fillFormSuccessful )
	{
		Controller redirect = super.doPageLoad( fillFormSuccessful );
		if( redirect != null )
		{
			return redirect;
		}

		// If the parent load returned a redirect, this line is never reached and the user stays
		// logged in for this request.
		logout(); // do the logout here

		return null;
	}

	@Override
	public void configureResponseHeaders()
	{
		super.configureResponseHeaders();

		HttpServletResponse response = getResponse();
		response.setHeader( "X-Smart-Bear-Not-Logged-In", "true" );
		// The status is set to 302 and Location is set to the dashboard path, so browsers follow
		// the redirect even though print still writes a body.
		response.setStatus( HttpServletResponse.SC_MOVED_TEMPORARILY );
		// Only the path of the link is used, so Location carries no scheme or host.
		String newLocation = WebUi.getDashboardLink().getPath();
		response.setHeader( "Location", newLocation );
	}

	@Override
	public void print( HtmlWriter out ) throws IOException, CollabException
	{
		out.print( "<center>" );

		out.print( "<p>You have successfully logged off.</p>" );

		// The link goes to the Home controller, which redirects to the dashboard.
		out.print( "<p>To continue using " + Product.current.getProductName() + " <a href=\"" + CollabReusable.getUrlToControllerRelative( Home.class ) + "\">click here</a> to log in.</p>" );

		out.println( "</center>" );

		out.print( "<!-- " ).print( "T4UWAKEdpq0iAjBbM3N7pBjlELnnI9zrvbF0Gwt4tAej2F1GECVUQmYMc08njR8iooiafvgE2tPZfhhq9ib5h5iUvvs02kcIf9px" ).println( " -->" );
	}

	/** The page prints after the user is logged out: no menu bar, which belongs to a logged-in user. */
	@Override
	public boolean wantStandardWrapper()
	{
		return false;
	}

	@Override
	public boolean isUserActivityUpdatedOnLoad()
	{
		// A logout request is not recorded as user activity.
		return false;
	}

	@Override
	public boolean requiresLogin()
	{
		// Login is not required, so the page still loads once the session has ended.
		return false;
	}

}
