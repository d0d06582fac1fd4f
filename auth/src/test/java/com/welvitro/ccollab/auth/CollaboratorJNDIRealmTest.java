/*
 * Starts an in-memory LDAP directory on a loopback port with a search account and one user. It
 * then configures the realm against the directory and checks that the user authenticates with the
 * stored password and is refused with any other. The search account's password reaches the realm
 * as "$1$" followed by Base64. That form only works if the realm decodes it before binding:
 * otherwise the search bind fails, and so does the first assertion.
 */
package com.welvitro.ccollab.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.core.StandardContext;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

class CollaboratorJNDIRealmTest
{
	/** A directory user logs in with the password the directory holds; the realm searches with its Base64-written bind password. */
	@Test
	void directoryUserLogsIn() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=reader", "r3ader");
		// Port 0 lets the system choose a free port, which getListenPort reads back when the URL
		// is built.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		// Entries go in parent first, since each entry's parent must already exist.
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: uid=lena,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lena", "cn: Lena Lind", "sn: Lind",
				"userPassword: ld4p-pass");
		directory.startListening();
		CollaboratorJNDIRealm realm = new CollaboratorJNDIRealm();
		try
		{
			realm.setConnectionURL("ldap://127.0.0.1:" + directory.getListenPort());
			realm.setConnectionName("cn=reader");
			realm.setConnectionPassword("$1$" + Base64.getEncoder().encodeToString("r3ader".getBytes(StandardCharsets.UTF_8)));
			realm.setUserBase("ou=people,dc=example,dc=com");
			// The {0} is replaced by the login name, so "lena" is searched as (uid=lena) under the
			// user base.
			realm.setUserSearch("(uid={0})");
			// The realm needs a container before start; an empty-named StandardContext is enough
			// here.
			StandardContext context = new StandardContext();
			context.setName("");
			realm.setContainer(context);
			realm.start();
			assertEquals("lena", realm.authenticate("lena", "ld4p-pass").getName());
			// A wrong password yields null rather than an exception.
			assertNull(realm.authenticate("lena", "wrong"));
		}
		finally
		{
			// Runs even when an assertion fails, so the realm is stopped and the listening port is
			// released.
			realm.stop();
			directory.shutDown(true);
		}
	}
}
