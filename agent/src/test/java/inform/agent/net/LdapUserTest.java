/*
 * Tests LdapUser against an UnboundID in-memory directory, started once for the class on a
 * loopback port. The static Ini LDAP settings are reset before each test, because tests change
 * them. descriptor() registers a ServerNode whose tagged LDAP blob carries the template user, the
 * script module, its parameter and the number of days an account stays valid. queryUserInfo reads
 * groups and attributes from the directory. createUserNode and updateUserNode then turn that
 * information into a user in an in-memory HSQLDB users table, running the module along the way.
 */
package inform.agent.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LdapUserTest {
    private static final String BASE = "dc=example,dc=com";
    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // This extra bind DN and password are what settings() hands to LdapUser through Ini.
        config.addAdditionalBindCredentials("cn=agent", "secret");
        // Port 0 lets the system pick a free port; settings() reads the real one with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // With no schema the server accepts any attribute, so person entries can carry memberOf
        // and jpegPhoto.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
        // Alice has a binary jpegPhoto and two memberOf groups. Only staff also lists her through
        // memberUid, which matters when groups are queried.
        directory.add(new Entry("uid=alice,dc=example,dc=com", new Attribute("objectClass", "person"),
                new Attribute("uid", "alice"), new Attribute("cn", "Alice"), new Attribute("displayName", "Алиса"),
                new Attribute("jpegPhoto", new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 1}),
                new Attribute("memberOf", "cn=staff,dc=example,dc=com", "cn=admins,dc=example,dc=com")));
        directory.add("dn: uid=bob,dc=example,dc=com", "objectClass: person", "uid: bob", "cn: Bob",
                "memberOf: cn=guests,dc=example,dc=com");
        directory.add("dn: cn=staff,dc=example,dc=com", "objectClass: posixGroup", "cn: staff", "memberUid: alice");
        directory.add("dn: cn=guests,dc=example,dc=com", "objectClass: posixGroup", "cn: guests", "memberUid: bob");
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    @BeforeEach
    void settings() {
        Ini.ldapHost = "127.0.0.1";
        Ini.ldapPort = directory.getListenPort();
        Ini.ldapAuthDN = "cn=agent";
        Ini.ldapAuthPassword = "secret";
        Ini.ldapBaseDN = BASE;
        Ini.ldapUserAttr = "uid";
        Ini.ldapGroupsAttr = "memberOf";
        Ini.ldapQueryGroups = false;
        Ini.ldapGroup = null;
    }

    /** The server's LDAP settings: template record, script module and its parameter, days valid. */
    private static ServerNode.Descriptor descriptor(double template, double module, String param, double days) throws Exception {
        // Item tags 2 to 5 hold the template id, the module id, the module parameter and the days
        // valid, in that order.
        ServerNode.Descriptor d = new ServerNode.Descriptor();
        d.useLDAP = true;
        d.dbUrl = "jdbc:hsqldb:mem:ldapusers";
        d.dbUser = "SA";
        d.dbPassword = "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(buf);
        out.putDouble(2, template);
        out.putDouble(3, module);
        out.putString(4, param);
        out.putDouble(5, days);
        out.flush();
        d.ldap = buf.toByteArray();
        // The node is registered globally, so each call replaces what earlier calls set.
        MtdEngine.setServerNode(new ServerNode(d));
        return d;
    }

    @Test
    void looksUsersUpWithTheirGroupsAndAttributes() throws Exception {
        ServerNode.Descriptor d = descriptor(100, 0, "", 30);
        assertTrue(LdapUser.useLDAP());

        // The group check passes with "STAFF" although the group is named staff, so the comparison
        // ignores case.
        Ini.ldapGroup = "STAFF";
        LdapUser.Info alice = LdapUser.queryUserInfo("alice", d);
        // Groups are the cn values of the memberOf entries, in attribute order.
        assertEquals(List.of("staff", "admins"), alice.groups);
        List<String> names = alice.properties.stream().map(p -> p.name).collect(Collectors.toList());
        assertTrue(names.contains("displayName") && names.contains("cn"), names.toString());
        // The binary photo is left out of the properties.
        assertFalse(names.contains("jpegPhoto"), names.toString());
        assertEquals(100, alice.tempalteId);
        assertEquals(30, alice.actualPeriod);

        // In query mode, groups come from a search on memberUid. So bob is found only in guests,
        // and alice only in staff, because no admins group entry exists.
        Ini.ldapQueryGroups = true;
        Ini.ldapGroupsAttr = "memberUid";
        Ini.ldapGroup = null;
        assertEquals(List.of("guests"), LdapUser.queryUserInfo("bob", d).groups);
        Ini.ldapGroup = "staff";
        assertEquals(List.of("staff"), LdapUser.queryUserInfo("alice", d).groups);
        // Bob belongs to no staff group and is refused with a readable detail.
        InformException refused = assertThrows(InformException.class, () -> LdapUser.queryUserInfo("bob", d));
        assertEquals("Пользователь не входит в группу staff", refused.getDetail());

        Ini.ldapHost = "";
        assertFalse(LdapUser.useLDAP());
    }

    @Test
    void createsAndUpdatesTheUserThroughTheUsersTable() throws Exception {
        ServerNode.Descriptor d = descriptor(100, 55, "welcome", 30);
        try (Connection c = d.connect(); Statement st = c.createStatement();
                InputStream schema = getClass().getResourceAsStream("/inform/agent/mtd/agent-schema.sql")) {
            // The schema script is split on semicolons, and each non-blank statement is run on its
            // own.
            for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
            // Template user 100 supplies role 7; its change_password TRUE is not carried over to
            // the LDAP user.
            st.execute("INSERT INTO users (user_id, user_name, role_id, change_password) VALUES (100, 'template', 7, TRUE)");
            // Module 55 records its parameter, the user name and the joined groups in a system
            // property, which shows that the module ran and with what.
            st.execute("INSERT INTO modules VALUES (55, 'java.lang.System.setProperty(\"ldap.module\", "
                    + "moduleParam + \" \" + params.userName + \" \" + params.groups.join(\",\"))')");
        }
        LdapUser.Info info = LdapUser.queryUserInfo("alice", d);

        UserNode user = LdapUser.createUserNode(info, d);
        assertEquals("alice", user.getName());
        assertEquals(7, user.getRoleId());
        assertFalse(user.isChangePassword());
        assertTrue(user.isServerManaged());
        // The end date is now plus the 30 days from the descriptor, within 0.01 day.
        assertEquals(DateTime.currentDateTime() + 30, user.getEndDate(), 0.01);

        // A second descriptor with 60 days re-registers the server node before the update extends
        // the end date.
        LdapUser.updateUserNode(user.getId(), LdapUser.queryUserInfo("alice", descriptor(100, 55, "welcome", 60)), d, true);
        assertEquals(DateTime.currentDateTime() + 60, VirtualUser.getUser(user.getId()).getEndDate(), 0.01);
        assertEquals("welcome alice staff,admins", System.getProperty("ldap.module"));
    }
}
