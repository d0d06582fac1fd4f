/*
 * Lists the sign-on systems, each with a title for display; getByName turns a stored constant name
 * back into its token.
 */
package com.welvitro.ccollab.datamodel.sso;

/**
 * The single sign-on systems the server can hand logins to. The constant's name is what the
 * settings store as the active token.
 */
public enum SsoToken
{
	SAML( "SAML" ),
	CROWD( "OpenID (Crowd)" );

	private final String title;

	SsoToken( String title )
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * @return the token with the given name, or null for null or an unknown name.
	 */
	public static SsoToken getByName( String name )
	{
		for( SsoToken token : values() )
		{
			// Matching is exact and case-sensitive, since name() is the constant's declared name.
			if( token.name().equals( name ) )
				return token;
		}
		return null;
	}
}
