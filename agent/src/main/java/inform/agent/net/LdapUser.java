/*
 * Looks up an account in an LDAP directory and turns it into a local user record. queryUserInfo
 * binds with the service account from Ini and gathers the user's group names, either by a separate
 * group search or from the user's own group attribute. It then checks that the user belongs to
 * Ini.ldapGroup, collects the user's attributes, and decodes per-server settings from the
 * descriptor into an Info. createUserNode and updateUserNode take that Info, so queryUserInfo must
 * run first. createUserNode inserts a user built from a template record, and updateUserNode
 * refreshes the end date and runs a script module with the user's data as JSON.
 */
package inform.agent.net;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.AdminNotifier;
import inform.agent.scripts.ServerScriptExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * All members shown are static, so the class is used without instances; Info is the only value
 * passed between its methods.
 */
public class LdapUser {
    /**
     * One directory attribute with all of its values kept as strings, in the order the entry
     * returned them.
     */
    public static class Property {
        public final String name;
        public final ArrayList<String> value;
        
        public Property(String name, ArrayList<String> value) {
            this.name = name;
            this.value = value;
        }
    }
    
    /**
     * Combines directory data (login, attributes, group names) with four settings decoded from the
     * server descriptor; zero or null in those settings means the tag was absent.
     */
    public static class Info {
        public final String userName;
        public final ArrayList<Property> properties;
        public final ArrayList<String> groups;
        
        public final double tempalteId;
        public final double moduleId;
        public final String moduleParam;
        public final double actualPeriod;
        
        public Info (String userName, ArrayList<Property> properties, 
                ArrayList<String> groups, 
                double tempalteId, double moduleId, String moduleParam, double actualPeriod) {
            
            this.userName = userName;
            this.properties = properties;
            this.groups = groups;
            
            this.tempalteId = tempalteId;
            this.moduleId = moduleId;
            this.moduleParam = moduleParam;
            this.actualPeriod = actualPeriod;
        }
    }
    
    /**
     * True only when host, bind DN and bind password are all non-void; port and base DN are not
     * checked here.
     */
    public static boolean isValidLDAP() {
        return !Strings.isVoid(Ini.ldapHost) &&
                !Strings.isVoid(Ini.ldapAuthDN) &&
                !Strings.isVoid(Ini.ldapAuthPassword);
    }
    
    /**
     * Requires both the descriptor's own flag and a complete global configuration.
     */
    public static boolean useLDAP(ServerNode.Descriptor descriptor) {
        return (descriptor.useLDAP && isValidLDAP());
    } // useLDAP
    
    /**
     * The global check runs first, so the server node descriptor is fetched only when the
     * configuration is complete.
     */
    public static boolean useLDAP() {
        return (isValidLDAP() && useLDAP(MtdEngine.serverNode().descriptor()));
    } // useLDAP
    
    private static final String[] FORCE_PROP_NAMES = {"displayName"}; // base64 перечисление для чтения свойств в бинарном виде, если это не указано они не читаются
  
    /**
     * Any InformException is rethrown as is and other exceptions are wrapped, so callers handle
     * one exception type. When groups are searched separately, two connections are opened, each
     * bound and closed by try-with-resources.
     */
    public static Info queryUserInfo(String login, ServerNode.Descriptor descriptor) {
        try {
            ArrayList<String> groups = null;
            // In this mode groups are found by searching for entries whose Ini.ldapGroupsAttr
            // equals the login, that is, entries that list the user; the group names come from
            // each match's DN.
            if (Ini.ldapQueryGroups) {
                try (LDAPConnection connection = new LDAPConnection()) {
                    connection.connect(Ini.ldapHost, Ini.ldapPort);
                    BindResult bindResult = connection.bind(Ini.ldapAuthDN, Ini.ldapAuthPassword);
                    if (bindResult.getResultCode() != ResultCode.SUCCESS) {
                        throw new InformException("Ошибка подключения к LDAP серверу " + Ini.ldapHost).detail(bindResult.toString());
                    }

                    Filter filter = Filter.createEqualityFilter(Ini.ldapGroupsAttr, login);
                    SearchResult searchResult = connection.search(Ini.ldapBaseDN, SearchScope.SUB, filter, new String[0]);
                    // Only the DN of each match is used below.
                    List<SearchResultEntry> searchResultEntries = searchResult.getSearchEntries();
                    // Finding no group is an error even when Ini.ldapGroup is empty.
                    if (searchResultEntries.isEmpty()) {
                        throw new InformException("Не найден список групп пользователя " + login + " на LDAP сервере " + Ini.ldapHost);
                    }
                    groups = new ArrayList<>(searchResultEntries.size());
                    // For a DN such as cn=Staff,ou=Groups the leading RDN is cn=Staff and the
                    // group name kept is Staff.
                    for (SearchResultEntry entry : searchResultEntries) { // для каждой группы - разбираем DN
                        String groupDN = entry.getDN();
                        DN dn = new DN(groupDN);
                        RDN rdn = dn.getRDN();
                        if (rdn != null) {
                            String[] values = rdn.getAttributeValues();
                            if (values != null && values.length != 0) {
                                // Only the first value of a multi-valued RDN is kept.
                                groups.add(values[0]);
                            }
                        }
                    }
                }
            }

            try (LDAPConnection connection = new LDAPConnection()) {
                connection.connect(Ini.ldapHost, Ini.ldapPort);
                BindResult bindResult = connection.bind(Ini.ldapAuthDN, Ini.ldapAuthPassword);
                if (bindResult.getResultCode() != ResultCode.SUCCESS) {
                    throw new InformException("Ошибка подключения к LDAP серверу " + Ini.ldapHost).detail(bindResult.toString());
                }

                // поиск пользователя
                Filter filter = Filter.createEqualityFilter(Ini.ldapUserAttr, login);
                SearchResult searchResult = connection.search(Ini.ldapBaseDN, SearchScope.SUB, filter, new String[0]);
                List<SearchResultEntry> searchResultEntries = searchResult.getSearchEntries();
                // Zero matches and several matches both fail, so an ambiguous login never picks an
                // arbitrary entry.
                if (searchResultEntries.size() != 1) {
                    throw new InformException("Не найден пользователь " + login + " на LDAP сервере " + Ini.ldapHost)
                            .detail("Количество найденных LDAP элементов " + searchResultEntries.size());
                }
                SearchResultEntry entry = searchResultEntries.get(0);
                String userDN = entry.getDN();

                // читаем полностью свойства
                SearchResultEntry userEntry = connection.getEntry(userDN);
                // The entry is re-read by DN, and its attributes, not those of the search result,
                // feed the groups and properties below.
                if (userEntry == null) {
                    throw new InformException("Не найдено описание пользователя " + login + " на LDAP сервере " + Ini.ldapHost);
                }
                
                // Reached only when group search is off: each value of the user's
                // Ini.ldapGroupsAttr is taken as a group DN and reduced to its first RDN value as
                // above. A user without that attribute fails.
                if (groups == null) {
                    String[] groupDNs = userEntry.getAttributeValues(Ini.ldapGroupsAttr);
                    if (groupDNs == null) {
                        throw new InformException("Не найден список групп пользователя " + login + " на LDAP сервере " + Ini.ldapHost);
                    }                            
                    groups = new ArrayList<>(groupDNs.length);
                    for (String groupDN : groupDNs) { // для каждой группы - разбираем DN
                        DN dn = new DN(groupDN);
                        RDN rdn = dn.getRDN();
                        if (rdn != null) {
                            String[] values = rdn.getAttributeValues();
                            if (values != null && values.length != 0) {
                                groups.add(values[0]);
                            }
                        }
                    }
                }
                
                // The comparison ignores case, so Ini.ldapGroup set to staff matches a group named
                // Staff.
                if (!Strings.isVoid(Ini.ldapGroup)) { // пользователь должен входить в нужную группу
                    boolean absent = true;
                    for (String group : groups) {
                        if (Ini.ldapGroup.equalsIgnoreCase(group)) {
                            absent = false;
                            break;
                        }
                    }
                    if (absent) {
                        throw new InformException("Не найден пользователь " + login + " на LDAP сервере " + Ini.ldapHost)
                                .detail("Пользователь не входит в группу " + Ini.ldapGroup);
                    }
                }
                
                Collection<Attribute> attributes = userEntry.getAttributes(); // читаем атрибуты
                
                ArrayList<Property> properties = new ArrayList<>(attributes.size());
                for (Attribute attr : attributes) {
                    String attrName = attr.getName();
                    // An attribute needing base64 is kept only if its name is in FORCE_PROP_NAMES,
                    // so displayName passes and any other such attribute is dropped.
                    if (attr.needsBase64Encoding()) { // выбираем только то, что указано вручную в перечислении
                        boolean skip = true;
                        for (String name : FORCE_PROP_NAMES) {
                            if (name.equalsIgnoreCase(attrName)) {
                                skip = false;
                                break;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                    }
                    // Attributes with no values produce no Property at all.
                    String[] attValues = attr.getValues();
                    if (attValues != null) {
                        ArrayList<String> values = new ArrayList<>(attValues.length);
                        Collections.addAll(values, attValues);
                        properties.add(new Property(attrName, values));
                    }
                }
                
                // These defaults stay when the descriptor stream lacks the tag; unknown tags are
                // ignored.
                double tempalteId = 0;
                double moduleId = 0;
                String moduleParam = null;
                double actualPeriod = 0;
                
                // Tags 2 and 5 are read as doubles, 3 as a node id and 4 as a string; a repeated
                // tag overwrites the earlier value.
                TaggedReader in = new TaggedReader(descriptor.ldap);
                while (in.next()) {
                    switch (in.getCurrentTag()) {
                        case 2:
                            tempalteId = in.getDouble();
                            break;
                        case 3:
                            moduleId = in.getNodeID();
                            break;
                        case 4:
                            moduleParam = in.getString();
                            break;
                        case 5:
                            actualPeriod = in.getDouble();
                            break;
                    }
                }
                
                return new Info(login, properties, groups, tempalteId, moduleId, moduleParam, actualPeriod);
            }
        } catch (InformException e) {
            throw e;
        } catch (Exception e) {
            throw InformException.wrap(e);
        }
    } // queryUserInfo
    
    /**
     * Reads the parameters of the record whose id is ldapInfo.tempalteId, overrides four of them
     * and inserts the result under a fresh id with the LDAP login as name. Returns the user looked
     * up by that new id.
     */
    public static UserNode createUserNode(LdapUser.Info ldapInfo, ServerNode.Descriptor serverNodeDescriptor) throws Exception {
        // Stays 0 when the template is missing or has no parameter with id 2.
        double roleId = 0;

        UsersTable usersTable = new UsersTable(serverNodeDescriptor);
        SqlParameter[] props = usersTable.selectByRecordId(null, ldapInfo.tempalteId);
        // заменяем то, что нужно для ldap отношений
        if (props != null) {
            for (SqlParameter prop : props) {
                switch (prop.getId()) {
                    case 2:
                        roleId = prop.getDouble();
                        break;
                    case 4:
                        prop.setBoolean(false);
                        break;
                    case 20:
                        prop.setBoolean(true);
                        break;
                    case 21:
                        // A positive period is added to DateTime.currentDateTime(), so a period of
                        // 30 gives the current time plus 30 in that same unit; zero or a negative
                        // period sets the field to null.
                        if (ldapInfo.actualPeriod > 0) {
                            prop.setDateTime(DateTime.currentDateTime() + ldapInfo.actualPeriod);
                        } else {
                            prop.setNull();
                        }
                        break;
                }
            }
        }
        
        // The id is generated before the insert so the same value can be used to fetch the new
        // user afterwards.
        final double userId = Core.generateId();
        usersTable.insertUserEx(null, new AdminNotifier.SSHost(2.0, 2.0), userId, ldapInfo.userName, roleId, props);

        return VirtualUser.getUser(userId);
    } // createUserNode
    
    /**
     * Runs two independent optional steps: it writes a new end date when asked and a period is
     * set, then runs the script module when moduleId is non-zero. One host object is created
     * lazily and shared by both steps.
     */
    public static void updateUserNode(double userId, LdapUser.Info ldapInfo, ServerNode.Descriptor serverNodeDescriptor,
            boolean needUpdateEndDate) throws Exception {
        
        ServerSideHost ssHost = null;
        
        if (needUpdateEndDate && ldapInfo.actualPeriod > 0) {
            ssHost = new AdminNotifier.SSHost(2.0, 2.0);
            UsersTable usersTable = new UsersTable(serverNodeDescriptor);

            usersTable.updateServerManagedEndDate(null, ssHost, userId, DateTime.currentDateTime() + ldapInfo.actualPeriod);
        }

        if (ldapInfo.moduleId != 0) {
            
            if (ssHost == null) {
                ssHost = new AdminNotifier.SSHost(2.0, 2.0);
            }
            
            byte[] parameters = null;
            
            // With no module parameter the module still runs, but it receives null parameters
            // instead of the JSON.
            if (!Strings.isVoid(ldapInfo.moduleParam)) {
                StringBuilder json = new StringBuilder();
                
                // The resulting shape is {"userID":"…","userName":"u1","groups":[
                // "Staff","Dev"],"attributes":{ "cn":[ "U"]}}, with every value escaped by
                // jsonEscape.
                json.append("{\"userID\":\"").append(NumberConverter.doubleToString(userId)).
                        append("\",").append("\"userName\":\"").append(jsonEscape(ldapInfo.userName)).
                        append("\",").append("\"groups\":["); // группы

                // The first separator is a space rather than a comma, so no special case is needed
                // for the first element; the space is legal JSON whitespace.
                char groupComma = ' ';
                for (String group : ldapInfo.groups) {
                    json.append(groupComma).append('\"').append(jsonEscape(group)).append('\"');
                    groupComma = ',';
                }
                json.append("],\"attributes\":{");
                
                char propComma = ' ';
                for (Property prop : ldapInfo.properties) {
                    json.append(propComma).append('\"').append(jsonEscape(prop.name)).append("\":[");
                    
                    char valueComma = ' ';
                    for (String value : prop.value) {
                        json.append(valueComma).append('\"').append(jsonEscape(value)).append('\"');
                        valueComma = ',';
                    }
                    
                    json.append("]");
                    propComma = ',';
                }
                
                // Closes the attributes object and then the outer object.
                json.append("}}");
                // The module gets a tagged stream holding the module parameter under tag 14 and
                // the JSON under tag 6.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(data);
                out.putString(14, ldapInfo.moduleParam);
                out.putString(6, json.toString());
                // Flushing the writer before toByteArray makes sure all tagged bytes are in the
                // buffer.
                out.flush();
                data.flush();

                parameters = data.toByteArray();
            }

            // Throwable is caught, so errors as well as exceptions reach the caller wrapped by
            // InformException.wrap.
            try {
                ServerScriptExecutor.execute(null, 0, ldapInfo.moduleId, parameters, ssHost);
            } catch (Throwable e) {
                throw InformException.wrap(e);
            }
        }
    } // updateUserNode
    
    // экранирование строки для вставки внутрь JSON-строки
    private static String jsonEscape(String s) {
        // Null passes through as null.
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote or backslash gets a preceding backslash, so a"b becomes a\"b.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
