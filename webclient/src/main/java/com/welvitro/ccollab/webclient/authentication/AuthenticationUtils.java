package com.welvitro.ccollab.webclient.authentication;

/**
 * A collection of utility methods for authentication
 */
public class AuthenticationUtils
{
	/**
	 * Checks whether the authentication cookie exists.
	 *
	 * @return <code>true</code> if the user is logged on
	 */
	public static boolean isUserAuthenticated()
	{
		// Only the presence of a cookie with this name is checked, not its value, so a stale
		// cookie left after logout still counts as authenticated.
		return doesHttpOnlyCookieExist("CodeCollaboratorTicketId");
	}

	/**
	 * So that the cookie can be read to determine whether this user is logged in or not.
	 * If exists, it doesn't necessarily mean the user is logged in. They may have logged out.
	 */
	private static native boolean doesHttpOnlyCookieExist(String cookieName)
	/*-{
		var i, x, y,
			cookies = $doc.cookie.split(";");
		for (i = 0; i < cookies.length; i++) {
			x = cookies[i].substr(0,cookies[i].indexOf("=")).replace(/^\s+|\s+$/g,"");
			if (x == cookieName) {
				return true;
			}
		}
		return false;
	}-*/;
}
