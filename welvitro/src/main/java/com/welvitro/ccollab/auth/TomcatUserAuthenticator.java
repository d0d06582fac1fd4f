/*
 * Authenticates users against the realm of this web application's own context in the running
 * Tomcat server, and reads user attributes from JNDI/LDAP realms. Each entry point finds the
 * Catalina Server through the first MBean server, then follows Service, Engine, default Host and
 * the context matching the servlet context path, and takes that context's Realm. Authentication
 * goes through Realm.authenticate and hasRole. Attribute lookups open their own DirContext from
 * the JNDIRealm's connection settings, either searching as the connection account or binding to a
 * DN built from the user pattern. setContext must run before any other call, and results are
 * case-insensitive maps that stay empty on failure.
 */
package com.welvitro.ccollab.auth;

import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.util.Separator;
import com.welvitro.util.Strings;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletContext;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Realm;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.realm.CombinedRealm;
import org.apache.catalina.realm.JNDIRealm;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatUserAuthenticator implements UserAuthenticator {

	/**
	 * Values of this attribute are joined with ";" instead of ", ", and group DNs found by the
	 * role search are stored under this key.
	 */
	private final String LDAP_GROUP_ATTRIBUTE = "memberOf";

	private static final Log LOG = LogFactory.getLog(TomcatUserAuthenticator.class);
	private static final String CATALINA_SERVICE_NAME = "Catalina";

	/**
	 * Set by setContext; its context path selects the Tomcat context, so it must be non-null
	 * before any authentication or attribute call.
	 */
	ServletContext context;

	/**
	 * When false, the role-base group search is skipped; in the by-login path without a search
	 * account this leaves the result empty.
	 */
	private boolean allowedGroupSynchronization = true;

	public TomcatUserAuthenticator() {
	}

	public void setContext(ServletContext ctx) {
		context = ctx;
	}

	/**
	 * Returns null on success and the error message otherwise, and never checks admin roles.
	 */
	public String authenticateUser(String username, String password) {
		AuthenticationResult result = authenticateUser(username, password, null);
		if(result.isSuccess()) return null;
		return result.getErrorMessage();
	}

	public AuthenticationResult authenticateUser(String username, String password, String[] adminRoles) {
		String servletContextPath = context.getContextPath();

		if (LOG.isDebugEnabled())
		{
			LOG.debug("authenticateUser: contextPath='" + servletContextPath + "'");
		}

		AuthenticationResult result = new AuthenticationResult();

		// Refused only when the product lacks the external-authentication feature and collaborator
		// authentication is also off; with collaborator authentication on, the realm check still
		// runs.
		if (!Product.getFeatures().supportsExternalAuthentication() && !CollabConfig.instance.isCollaboratorAuthentication()) {

			result.setErrorMessage("This version of the product doesn't support external authentication");
			return result;
		}
		try {
			// Uses the first registered MBean server; an empty list throws, which the catch below
			// reports as a server error.
			MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
			ObjectName name = new ObjectName(CATALINA_SERVICE_NAME, "type", "Server");
			Server server = (Server)mBeanServer.getAttribute(name, "managedResource");
			Service service = server.findService(CATALINA_SERVICE_NAME);
			Engine engine = service.getContainer();
			Host host = (Host) engine.findChild(engine.getDefaultHost());
			// Only decides whether failures are logged at info level; the authentication steps are
			// the same either way.
			boolean allowsLdapAuth = !CollabConfig.instance.isCollaboratorAuthentication();
			// The root application's empty path is tried as "/" and then as ""; for example ""
			// gives findChild("/"), and if that is null, findChild("").
			Container context = host.findChild(StringUtils.defaultIfEmpty(servletContextPath, "/"));
			if(context == null && "".equals(servletContextPath)) {
				context = host.findChild("");
			}
			if (context == null)
			{
				result.setErrorMessage("Could not authenticate user '" + username + "' using password provided (could not load context).");
				if (allowsLdapAuth) LOG.info("AD/LDAP mapping - Container context is null");
				return result;
			}

			Realm realm = context.getRealm();
			Principal principal = realm.authenticate(username, password);
			if (principal != null)
			{
				result.setSuccess(true);
				// The admin flag is set when the principal holds any listed role; the first match
				// ends the loop, and a null or empty array leaves it false.
				if (adminRoles != null && adminRoles.length > 0) {
					for (String role : adminRoles) {
						if (realm.hasRole(null, principal, role)) {
							result.setInAdminRole(true);
							break;
						}
					}
				}
			}
			else
			{
				result.setErrorMessage("Could not authenticate user '" + username + "' using password provided.");
				if (allowsLdapAuth) LOG.info("AD/LDAP mapping - Could not authenticate user '" + username + "' using password provided.");
			}
		}
		catch (Throwable e)
		{
			// Any failure in the lookup chain, such as a failed cast or a missing service, becomes
			// this generic message; details go only to the log.
			result.setErrorMessage("Server encountered an error authenticating user '" + username + "'");
			LOG.info("Could not authenticate user on context path '" + servletContextPath + "'", e);
		}

		return result;

	}

	/**
	 * Same lookup chain as authenticateUser, but the checked JMX exceptions go to the callers,
	 * which catch them as Throwable.
	 */
	private Container getContainer() throws MalformedObjectNameException, MBeanException, AttributeNotFoundException, ReflectionException, InstanceNotFoundException {
		String servletContextPath = context.getContextPath();
		MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
		ObjectName name = new ObjectName(CATALINA_SERVICE_NAME, "type", "Server");
		Server server = (Server) mBeanServer.getAttribute(name, "managedResource");
		Service service = server.findService(CATALINA_SERVICE_NAME);
		Engine engine = service.getContainer();
		Host host = (Host) engine.findChild(engine.getDefaultHost());
		Container context = host.findChild(StringUtils.defaultIfEmpty(servletContextPath, "/"));
		if(context == null && "".equals(servletContextPath)) {
			context = host.findChild("");
		}
		return context;
	}

	/**
	 * For a CombinedRealm the nested realms are tried in order and the first non-empty map wins; a
	 * realm that is neither combined nor JNDI gives an empty map.
	 */
	public Map<String, String> getUserAttributes(String[] attributes, String username, String password) {
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		try {
			Container context = this.getContainer();
			if (context == null) {
				LOG.info("Could not authenticate user '" + username + "' using password provided (could not load context).");
				return map;
			}

			Realm realm = context.getRealm();
			if (realm instanceof CombinedRealm)
			{
				CombinedRealm cr = (CombinedRealm) realm;
				for (Realm r : cr.getNestedRealms())
				{
					Map<String, String> tempMap = getAttributeValuesFromRealm(r, attributes, username, password);
					if (tempMap.size() > 0) {
						map = tempMap;
						break;
					}
				}
			}
			if (realm instanceof JNDIRealm) {
				map = getAttributeValuesFromRealm(realm, attributes, username, password);
			}
		}
		catch (Throwable e)
		{
			LOG.info("Server encountered an error authenticating user '" + username + "' " + e.getMessage());
		}

		return map;
	}

	/**
	 * Needs no password: lookups run as the realm's connection account. For a CombinedRealm the
	 * first non-empty nested result is returned, and if all are empty, the last nested realm's
	 * empty map is.
	 */
	public Map<String, String> getUserAttributesByLogin(String login) {
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try {
			Container context = this.getContainer();
			if (context == null) {
				LOG.info("Could not authenticate user '" + login + "' using password provided (could not load context).");
				return map;
			}

			Realm realm = context.getRealm();

			if (realm instanceof CombinedRealm)
			{
				CombinedRealm cr = (CombinedRealm) realm;
				for (Realm r : cr.getNestedRealms())
				{
					map = getUserAttributesByLoginForRealm(login, r);
					if (map.size() > 0) return map;
				}
			} else {
				map = getUserAttributesByLoginForRealm(login, realm);
			}
		}
		catch (Throwable e)
		{
			LOG.info("Server encountered an error during mapping LDAP attributes for user '" + login + "' " + e.getMessage());
		}
		return map;
	}

	/**
	 * With a full search configuration it binds as the connection account and searches by login.
	 * Otherwise it builds a DN from the user pattern and returns only group DNs from the role
	 * search, never the entry's own attributes.
	 */
	private Map<String, String> getUserAttributesByLoginForRealm(String login, Realm realm) {
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		DirContext jndiContext = null;
		try {
			if (realm instanceof JNDIRealm)
			{
				JNDIRealm jd = (JNDIRealm) realm;
				Hashtable<String,String> env = getEnvironmentMap(jd);
				Attributes attrs = null;
				String loginName = login;
				// Commas are escaped only for the DN pattern, e.g. "Doe, Jane" becomes "Doe\,
				// Jane"; the search gets the raw loginName as a filter argument.
				if (login.contains(",")) {
					login = login.replace(",", "\\,");
				}
				String username = login;
				if (isAllowedSearchUser(jd)) {
					env.put(Context.SECURITY_PRINCIPAL, jd.getConnectionName());
					env.put(Context.SECURITY_CREDENTIALS, jd.getConnectionPassword());
					jndiContext = new InitialDirContext(env);
					attrs = getAttributesBySearch(jd, jndiContext, loginName);
				}
				else {
					String userPattern = jd.getUserPattern();
					String dn="";
					if (userPattern != null)
					{
						// The environment keeps the connection account from getEnvironmentMap, if
						// one is set, so this bind never uses the user's own credentials.
						jndiContext = new InitialDirContext(env);
						String ldapCategories = "";
						dn = userPattern.replace("{0}", username);
						if (isAllowedGroupSynchronization()) {
							ldapCategories = searchLdapCategories(jd, jndiContext, dn);
							if (!Strings.isNullOrEmpty(ldapCategories)) {
								map.put(LDAP_GROUP_ATTRIBUTE, ldapCategories);
							}
							// Returns here whether or not groups were found, so in pattern mode
							// the attribute copy below is never reached.
							return map;
						}
					}
				}

				if (attrs != null)
				{
					// Each attribute's values are converted to strings and appended through a
					// Separator, ";" for memberOf and ", " for all others, and the result is
					// stored under the attribute ID.
					NamingEnumeration ae = attrs.getAll();
					while(ae.hasMoreElements())
					{
						Attribute a = (Attribute) ae.nextElement();
						StringBuilder sb = new StringBuilder();
						Separator sep=new Separator(", ");
						if (a.getID().equals(LDAP_GROUP_ATTRIBUTE)) {
							LOG.info("FOUND MemberOf attribute");
							sep = new Separator(";");
						}
						for (int i = 0; i < a.size(); ++i)
						{
							sb.append(sep + attributeValueToStringConverter(a.get(i)));
						}
						String attrString = sb.toString();
						map.put(a.getID(), attrString);
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Errors are only logged; whatever entries were already added to the map are still
			// returned.
			LOG.info("Server encountered an error during mapping LDAP attributes for user '" + login + "' " + e.getMessage());
		}
		finally
		{
			// Closes the context from either mode; it is null when no context was opened.
			closeQuietly(jndiContext);
		}

		return map;
	}

	/**
	 * Search mode binds as the connection account. Pattern mode binds as the built DN with the
	 * given password, so a successful read also proves the password. Only NamingException is
	 * caught here; other errors reach getUserAttributes' catch.
	 */
	private Map<String, String> getAttributeValuesFromRealm(Realm realm, String[] attributes, String username, String password)
	{
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		if (realm instanceof JNDIRealm)
		{
			JNDIRealm jd = (JNDIRealm) realm;
			DirContext jndiContext = null;
			Hashtable<String,String> env = getEnvironmentMap(jd);

			Attributes attrs = null;

			String dn="";
			String loginName = username;
			if (username.contains(",")) {
				username = username.replace(",", "\\,");
			}
			if (!isAllowedSearchUser(jd)) {
				String userPattern = jd.getUserPattern();
				if(userPattern != null)
				{
					dn = userPattern.replace("{0}", username);
					// The user's DN and password replace any connection account that
					// getEnvironmentMap put in.
					env.put(Context.SECURITY_PRINCIPAL, dn);
					env.put(Context.SECURITY_CREDENTIALS, password);
				}
			}
			try {
				jndiContext = new InitialDirContext(env);
				// Forces the bind, so invalid credentials fail here
				jndiContext.getAttributes("", null);
				boolean foundLdapCategories = false;
				String ldapCategories = "";
				if (isAllowedSearchUser(jd))
				{
					attrs = getAttributesBySearch(jd, jndiContext, loginName);
				} else {
					// Only the requested attribute IDs are read here, while the search branch
					// keeps every attribute the search result carries.
					attrs = jndiContext.getAttributes(dn, attributes);
					// The group search runs as the connection account, so the user-bound context
					// is closed before a new one is opened and only one stays open.
					if (isLdapCategoriesSearchAvailable(jd)) {
						env.put(Context.SECURITY_PRINCIPAL, jd.getConnectionName());
						env.put(Context.SECURITY_CREDENTIALS, jd.getConnectionPassword());
						closeQuietly(jndiContext);
						jndiContext = null;
						jndiContext = new InitialDirContext(env);
						if (allowedGroupSynchronization) {
							ldapCategories = searchLdapCategories(jd, jndiContext, dn);
							if (!Strings.isNullOrEmpty(ldapCategories)) {
								foundLdapCategories = true;
							}
						}
					}
				}

				if (attrs != null)
				{
					NamingEnumeration ae = attrs.getAll();
					while(ae.hasMoreElements())
					{
						Attribute a = (Attribute) ae.nextElement();
						StringBuilder sb = new StringBuilder();
						Separator sep=new Separator(", ");
						if (a.getID().equals(LDAP_GROUP_ATTRIBUTE)) {
							LOG.info("FOUND MemberOf attribute");
							sep = new Separator(";");
						}
						for (int i = 0; i < a.size(); ++i)
						{
							sb.append(sep + attributeValueToStringConverter(a.get(i)));
						}
						String attrString = sb.toString();
						map.put(a.getID(), attrString);
					}

					// Role-search groups are added only when the entry itself had no memberOf and
					// attrs was not null.
					if (!map.containsKey(LDAP_GROUP_ATTRIBUTE) && foundLdapCategories) {
						map.put(LDAP_GROUP_ATTRIBUTE, ldapCategories);
					}
				}
			} catch (NamingException ex) {
				// Failures such as rejected credentials at the forced bind end here and return the
				// map as filled so far, usually empty.
				LOG.info("Exception during the getting user attributes from LDAP " + ex.getMessage());
				return map;
			} finally {
				closeQuietly(jndiContext);
			}
		}
		return map;
	}

	private void closeQuietly(DirContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				// A failed close is only logged at debug level and never thrown.
				LOG.debug("Could not close directory context", e);
			}
		}
	}

	/**
	 * Builds a new table on every call, so callers can overwrite the credentials freely. Referrals
	 * are always followed, and authentication falls back to "simple" when the realm leaves it null
	 * or empty. The context factory is put without a null check, and Hashtable rejects null
	 * values.
	 */
	private Hashtable<String,String> getEnvironmentMap(JNDIRealm jndiRealm)
	{
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, jndiRealm.getContextFactory());

		if(jndiRealm.getConnectionName() != null)
		{
			env.put(Context.SECURITY_PRINCIPAL, jndiRealm.getConnectionName());
		}
		if(jndiRealm.getConnectionPassword() != null)
		{
			env.put(Context.SECURITY_CREDENTIALS, jndiRealm.getConnectionPassword());
		}
		if(jndiRealm.getConnectionURL() != null)
		{
			env.put(Context.PROVIDER_URL, jndiRealm.getConnectionURL());
		}
		if(jndiRealm.getProtocol() != null) {
			env.put(Context.SECURITY_PROTOCOL, jndiRealm.getProtocol());
		}
		env.put(Context.REFERRAL, "follow");
		String jndiAuth = jndiRealm.getAuthentication();
		if (jndiAuth == null || jndiAuth.isEmpty())
		{
			jndiAuth = "simple";
		}
		env.put(Context.SECURITY_AUTHENTICATION, jndiAuth);
		return env;
	}

	/**
	 * Search mode needs a user search filter, user base, connection name and connection password,
	 * all non-empty; if any is missing, the caller binds through the user pattern instead.
	 */
	private boolean isAllowedSearchUser(JNDIRealm jndiRealm) {
		String[] checkParameters = {jndiRealm.getUserSearch(), jndiRealm.getUserBase(), jndiRealm.getConnectionName(),
			jndiRealm.getConnectionPassword()};
		for (String parameter : checkParameters) {
			if (parameter == null || parameter.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The scope follows the realm's userSubtree flag, and login fills {0} in the filter as an
	 * argument. Only the first match is used; null means no match.
	 */
	private Attributes getAttributesBySearch(JNDIRealm jndiRealm, DirContext jndiContext, String login) throws NamingException {
		SearchControls constraints = new SearchControls();

		if (jndiRealm.getUserSubtree()) {
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		} else {
			constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		}
		String userSearch = jndiRealm.getUserSearch();
		String filter = "";
		if (userSearch != null && !userSearch.isEmpty()) {
			filter = userSearch;
		}
		NamingEnumeration<SearchResult> results = jndiContext.search(jndiRealm.getUserBase(), filter, new Object[] {login}, constraints);

		if (results.hasMore()) {
			SearchResult result = results.next();
			return result.getAttributes();
		}
		return null;
	}

	/**
	 * Runs the role search under the role base with the user DN as {0} and appends each match's
	 * full DN through a ";" Separator. It returns "" when nothing matches, and the scope uses
	 * userSubtree, not a role setting.
	 */
	private String searchLdapCategories(JNDIRealm jndiRealm, DirContext jndiContext, String userDn) throws NamingException {

		SearchControls constraints = new SearchControls();
		if (jndiRealm.getUserSubtree()) {
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		} else {
			constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		}
		String filter = jndiRealm.getRoleSearch();

		NamingEnumeration<SearchResult> results = jndiContext.search(jndiRealm.getRoleBase(), filter, new Object[] {userDn}, constraints);

		Separator sep=new Separator(";");
		StringBuilder ldapCategories = new StringBuilder();

		while (results.hasMoreElements()) {
			SearchResult searchResult = results.nextElement();
			String categoryDn = searchResult.getNameInNamespace();
			ldapCategories.append(sep + categoryDn);
			LOG.info("LDAP category was found " + categoryDn);
		}
		return ldapCategories.toString();
	}

	private boolean isLdapCategoriesSearchAvailable(JNDIRealm jndiRealm)
	{
		// Checks only for null, so empty role base or role search strings still count as
		// available.
		if (jndiRealm.getRoleBase() != null && jndiRealm.getRoleSearch() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * byte[] values are decoded as UTF-8 and Strings are returned unchanged; null and any other
	 * type become "".
	 */
	public static String attributeValueToStringConverter(Object value) {
		if (value == null ||
			!(value instanceof byte[] || value instanceof String)) return "";
		if (value instanceof byte[]) return new String((byte[])value, StandardCharsets.UTF_8);
		return (String)value;
	}


	public boolean isAllowedGroupSynchronization() {
		return allowedGroupSynchronization;
	}

	public void setAllowedGroupSynchronization(boolean allowedGroupSynchronization) {
		this.allowedGroupSynchronization = allowedGroupSynchronization;
	}
}
