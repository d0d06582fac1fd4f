/*
 * Crowd OpenID settings for single sign-on: the server address, this application's password, and a
 * flag that makes the user's Crowd groups their groups here; getToken ties the class to the CROWD
 * kind.
 */
package com.welvitro.ccollab.datamodel.sso;

/**
 * OpenID (Crowd) settings: the Crowd server's OpenID address, the password this application signs
 * in to Crowd with, and whether the user's Crowd groups become groups here.
 */
public class CrowdConfig extends SsoConfig
{
	private String openIdURL;
	private String appPassword;
	/**
	 * False by default, so group synchronization stays off until it is set.
	 */
	private boolean enableCrowdGroupMapping;

	@Override
	public SsoToken getToken()
	{
		return SsoToken.CROWD;
	}

	public String getOpenIdURL()
	{
		return openIdURL;
	}

	/**
	 * The server address is required.
	 */
	@Property( token = "open-id-url", label = "OpenID Server URL", description = "Address of the Crowd OpenID server", required = true )
	public void setOpenIdURL( String openIdURL )
	{
		this.openIdURL = openIdURL;
	}

	public String getAppPassword()
	{
		return appPassword;
	}

	/**
	 * Flagged as a password, so RemovePasswordMaskUtil treats it as a secret and restores it when
	 * the form sends back its masked text.
	 */
	@Property( token = "app-password", label = "Application Password", description = "Password of this application in Crowd", password = true, firstHiddenCharIndex = 0, lastHiddenCharIndex = 0 )
	public void setAppPassword( String appPassword )
	{
		this.appPassword = appPassword;
	}

	public boolean isEnableCrowdGroupMapping()
	{
		return enableCrowdGroupMapping;
	}

	@Property( token = "enable-crowd-group-mapping", label = "Synchronize Groups", description = "Make the user's groups those the user has in Crowd" )
	public void setEnableCrowdGroupMapping( boolean enableCrowdGroupMapping )
	{
		this.enableCrowdGroupMapping = enableCrowdGroupMapping;
	}
}
