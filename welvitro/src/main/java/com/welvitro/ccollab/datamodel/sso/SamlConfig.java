/*
 * SAML single sign-on settings that are edited as validated bean properties, each setter annotated
 * with its token, label, description and limits. getToken ties the class to the SAML kind. The
 * three addresses and the certificate describe the exchange with the identity provider. The
 * attribute names and flags decide how the user name, groups, directory lookup and administrator
 * role are taken from the response. The group filter is kept non-null by both its initializer and
 * its setter, and the flags start false, so every optional behavior is off until it is set.
 */
package com.welvitro.ccollab.datamodel.sso;

/**
 * SAML settings: where the identity provider takes log-in and log-out requests, the certificate
 * that its responses are signed with, this server's own address (the service provider), and how
 * user names and groups are read from the response's attributes.
 */
public class SamlConfig extends SsoConfig
{
	/**
	 * Read back through getServiceProvider, whose contract asks for no trailing slash, although
	 * the setter stores the value as given.
	 */
	private String serviceProvider;
	private String loginEndpoint;
	private String logoutEndpoint;
	private String x509Certificate;
	private String usernameParam;
	private String memberOfParam;
	/**
	 * Starts as "" rather than null, so a fresh instance already keeps the getter's never-null
	 * promise.
	 */
	private String regexSamlGroupMapping = "";
	/**
	 * The four flags start false, so group sync, group creation, directory lookup and role sync
	 * are all off until set.
	 */
	private boolean enableSamlLookup;
	private boolean enableNewGroupsCreation;
	private boolean enableLdapLookup;
	private boolean syncUserRole;

	@Override
	public SsoToken getToken()
	{
		return SsoToken.SAML;
	}

	/**
	 * @return this server's base address, without a trailing slash; the assertion consumer and the
	 * pages are found below it.
	 */
	public String getServiceProvider()
	{
		return serviceProvider;
	}

	/**
	 * One of three required properties, together with the log-in address and the certificate.
	 */
	@Property( token = "service-provider", label = "Service Provider URL", description = "Base address of this server as the identity provider reaches it, e.g. https://review.example.com", required = true )
	public void setServiceProvider( String serviceProvider )
	{
		this.serviceProvider = serviceProvider;
	}

	public String getLoginEndpoint()
	{
		return loginEndpoint;
	}

	@Property( token = "login-endpoint", label = "Login Endpoint", description = "Identity provider address that takes the log-in requests", required = true )
	public void setLoginEndpoint( String loginEndpoint )
	{
		this.loginEndpoint = loginEndpoint;
	}

	public String getLogoutEndpoint()
	{
		return logoutEndpoint;
	}

	/**
	 * Not required, unlike the log-in address, so the log-out address may stay unset.
	 */
	@Property( token = "logout-endpoint", label = "Logout Endpoint", description = "Identity provider address that takes the log-out requests" )
	public void setLogoutEndpoint( String logoutEndpoint )
	{
		this.logoutEndpoint = logoutEndpoint;
	}

	public String getX509Certificate()
	{
		return x509Certificate;
	}

	/**
	 * Certificates run long, so the limit is raised to 16384 characters and the field is edited in
	 * a ten-row text area.
	 */
	@Property( token = "x509-certificate", label = "X.509 Certificate", description = "Certificate of the identity provider that its responses are checked against", required = true, maxLength = 16384 )
	@TextArea( rows = 10 )
	public void setX509Certificate( String x509Certificate )
	{
		this.x509Certificate = x509Certificate;
	}

	/**
	 * @return the response attribute holding the user name, or empty for the subject's name
	 */
	public String getUsernameParam()
	{
		return usernameParam;
	}

	/**
	 * Optional; an empty value falls back to the subject's name, as the getter describes.
	 */
	@Property( token = "username-param", label = "User Name Attribute", description = "Response attribute holding the login; empty uses the subject's name" )
	public void setUsernameParam( String usernameParam )
	{
		this.usernameParam = usernameParam;
	}

	/**
	 * @return the response attribute holding the user's groups
	 */
	public String getMemberOfParam()
	{
		return memberOfParam;
	}

	@Property( token = "member-of-param", label = "Group Attribute", description = "Response attribute holding the user's groups; several groups in one value are separated by ';'" )
	public void setMemberOfParam( String memberOfParam )
	{
		this.memberOfParam = memberOfParam;
	}

	/**
	 * @return the pattern that a group must match to be created, never null; empty lets every group
	 * be created
	 */
	public String getRegexSamlGroupMapping()
	{
		return regexSamlGroupMapping;
	}

	@Property( token = "regex-saml-group-mapping", label = "Group Creation Filter", description = "Regular expression that a group must match to be created; empty creates all" )
	public void setRegexSamlGroupMapping( String regexSamlGroupMapping )
	{
		// Null is turned into "", so the getter never returns null and an unset filter lets every
		// group be created.
		this.regexSamlGroupMapping = regexSamlGroupMapping == null ? "" : regexSamlGroupMapping;
	}

	public boolean isEnableSamlLookup()
	{
		return enableSamlLookup;
	}

	@Property( token = "enable-saml-lookup", label = "Synchronize Groups", description = "Make the user's groups those named in the response" )
	public void setEnableSamlLookup( boolean enableSamlLookup )
	{
		this.enableSamlLookup = enableSamlLookup;
	}

	public boolean isEnableNewGroupsCreation()
	{
		return enableNewGroupsCreation;
	}

	/**
	 * This sets only the flag; it governs creating groups the response names that don't exist yet,
	 * and those groups may also have to pass the creation filter.
	 */
	@Property( token = "enable-new-groups-creation", label = "Create New Groups", description = "Create the groups named in the response that don't exist yet" )
	public void setEnableNewGroupsCreation( boolean enableNewGroupsCreation )
	{
		this.enableNewGroupsCreation = enableNewGroupsCreation;
	}

	public boolean isEnableLdapLookup()
	{
		return enableLdapLookup;
	}

	@Property( token = "enable-ldap-lookup", label = "Look Up Users in LDAP", description = "Read the user's details from the directory after the log-in" )
	public void setEnableLdapLookup( boolean enableLdapLookup )
	{
		this.enableLdapLookup = enableLdapLookup;
	}

	public boolean isSyncUserRole()
	{
		return syncUserRole;
	}

	/**
	 * Unlike a grant-only setting, this also applies when the response lacks the administrator
	 * marker, making the user not an administrator.
	 */
	@Property( token = "sync-user-role", label = "Synchronize Administrator Role", description = "Make the user an administrator when the response says so, and not otherwise" )
	public void setSyncUserRole( boolean syncUserRole )
	{
		this.syncUserRole = syncUserRole;
	}
}
