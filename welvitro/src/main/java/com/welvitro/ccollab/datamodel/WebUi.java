/*
 * Builds relative URIs for the application's pages and holds no state. client() puts a web-client
 * history token into the fragment after the path "ui", page() appends a controller name to
 * "go?page=", and the login and single sign-on logout addresses are built directly. Every public
 * method returns a new URI.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;
import com.welvitro.ccollab.datamodel.sso.SsoToken;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Addresses of the user interface's pages, relative to the application: the web client under
 * "ui" (its history tokens: dashboard, review:id=N, file:review=N/version=M[/location=...]), the
 * server-rendered pages under "go?page=", the login page login.jsp.
 */
public final class WebUi
{
	/**
	 * Path of the web client; every history token becomes the fragment after it.
	 */
	private static final String CLIENT = "ui";

	private WebUi()
	{
	}

	public static URI getDashboardLink()
	{
		return client( "dashboard" );
	}

	public static URI getReviewSummaryLink( int reviewId )
	{
		return client( "review:id=" + reviewId );
	}

	/**
	 * @param locator the place in the file, or null/overall for the file as a whole
	 * @param promote whether the file opens in the review's own view rather than a pop-up
	 */
	public static URI getReviewFile( int reviewId, int versionId, ILocator locator, boolean promote )
	{
		// The parts are joined in a fixed order; e.g. review 7, version 31, promote true and no
		// locator give the token "file:review=7/promote=true/version=31".
		StringBuilder token = new StringBuilder( "file:review=" ).append( reviewId );
		if( promote )
			token.append( "/promote=true" );
		token.append( "/version=" ).append( versionId );
		// Null and the overall locator both mean the file as a whole, so no location part is
		// added.
		if( locator != null && !OverallLocator.INSTANCE.equals( locator ) )
			token.append( "/location=" ).append( LocatorParamCodec.encodeParam( locator ) );
		return client( token.toString() );
	}

	/**
	 * @param redirectTo the address (inside the application) to go on to after logging in
	 */
	public static URI getLoginRedirect( String redirectTo )
	{
		// The address is form-encoded as one parameter value, e.g. "ui#review:id=5" becomes
		// "ui%23review%3Aid%3D5", so its own '#', ':' and '=' don't split the login address.
		return URI.create( "login.jsp?redirectTo=" + URLEncoder.encode( redirectTo, StandardCharsets.UTF_8 ) );
	}

	/**
	 * With single sign-on active, logging out goes through the sign-on system's logout endpoint.
	 */
	public static URI getLogoutLink( SystemGlobals systemGlobals )
	{
		if( systemGlobals.isSSOEnabled() )
		{
			SsoToken token = SsoToken.getByName( systemGlobals.getSsoActiveToken() );
			// Any other active token type falls through to the ordinary logout page, as when
			// single sign-on is off.
			if( token == SsoToken.SAML )
				return URI.create( "services/saml/logout" );
			if( token == SsoToken.CROWD )
				return URI.create( "services/crowd/logout" );
		}
		return page( "Logout" );
	}

	public static URI getAdminPageLink()
	{
		return page( "Admin" );
	}

	public static URI getReportsMainPageLink()
	{
		return page( "ReportMain" );
	}

	public static URI getUserPreferenciesLink()
	{
		return page( "UserPrefs" );
	}

	private static URI page( String controller )
	{
		return URI.create( "go?page=" + controller );
	}

	private static URI client( String token )
	{
		try
		{
			// The four-argument constructor (scheme, host, path, fragment) with no scheme or host
			// gives a relative URI such as "ui#dashboard", quoting characters that are illegal in
			// a fragment.
			return new URI( null, null, CLIENT, token );
		}
		catch( URISyntaxException e )
		{
			// Rethrown unchecked with the token as message, so callers need not handle the checked
			// exception.
			throw new IllegalArgumentException( token, e );
		}
	}
}
