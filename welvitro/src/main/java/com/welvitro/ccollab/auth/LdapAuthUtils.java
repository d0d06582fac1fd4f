/*
 * Maps directory attributes onto a User and keeps the user's directory-backed group memberships in
 * step with the directory. Configured templates such as "{givenName} {sn}" name the attributes to
 * fetch; these are read through a TomcatUserAuthenticator, substituted back into the templates and
 * copied onto the user. Group sync reads the semicolon-separated memberOf value, joins or creates
 * groups keyed by DN, then drops the user from any other group that has a DN. SAML logins reuse
 * this group sync by looking the user up by login.
 */
package com.welvitro.ccollab.auth;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.group.GroupServiceImpl;
import com.welvitro.ccollab.sso.saml.SamlResponse;
import com.welvitro.util.Strings;
import com.welvitro.utils.Hashing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapAuthUtils {

    private static final Log LOG = LogFactory.getLog(LdapAuthUtils.class);

    private static final String USER_FIRST_NAME = "firstName";
    private static final String USER_LAST_NAME = "lastName";
    private static final String USER_PHONE = "phone";
    private static final String USER_DISPLAY_NAME = "displayName";
    private static final String USER_DEPARTMENT = "department";
    /**
     * Matches a brace-delimited placeholder such as {mail}; group 1 is the text between the
     * braces.
     */
    private static final String LDAP_CONFIGURATION_PATTERN = "\\{([^}]*)\\}";
    /**
     * Always requested from the directory and carried through as the raw semicolon-separated group
     * list that group sync reads.
     */
    private static final String AD_GROUP_ATTRIBUTE = "memberOf";
    private static final String USER_EMAIL = "email";

    /**
     * Keys are the fixed user field names above; values are the configured templates, one per
     * field, read from system globals.
     */
    private static Map<String, String> getTemplateMap(Engine engine) {

        Map<String, String> userTemplateMap = new HashMap<>();
        userTemplateMap.put(USER_FIRST_NAME, engine.getSystemGlobals().getLdapFirstName());
        userTemplateMap.put(USER_LAST_NAME, engine.getSystemGlobals().getLdapLastName());
        userTemplateMap.put(USER_PHONE, engine.getSystemGlobals().getLdapPhone());
        userTemplateMap.put(USER_DISPLAY_NAME, engine.getSystemGlobals().getLdapDisplayName());
        userTemplateMap.put(USER_DEPARTMENT, engine.getSystemGlobals().getLdapDepartment());
        userTemplateMap.put(USER_EMAIL, engine.getSystemGlobals().getLdapEmail());

        return userTemplateMap;
    }

    /**
     * Returns null when the directory gave back no attributes, otherwise a map from user field
     * name (plus memberOf when present) to its substituted value.
     */
    private static Map<String, String> initializeUserAttributesMap(UserAuthenticator userAuthenticator,
                                                            Map<String, String> templateMap,
                                                            String login,
                                                            String password) {

        Map<String, String> resultMap = null;

        // Collects every attribute named in any template, deduplicated so each is requested once.
        Set<String> attributes = new HashSet<>();
        for (String template : templateMap.values()) {
            attributes.addAll(getAttributesFromTemplate(template, LDAP_CONFIGURATION_PATTERN).values());
        }

        Map<String, String> attributeMap = getAttributesFromLDAP(userAuthenticator, attributes, login, password);
        if (attributeMap.size() > 0) {
            resultMap = new HashMap<>();
            if (attributeMap.containsKey(AD_GROUP_ATTRIBUTE)) {
                resultMap.put(AD_GROUP_ATTRIBUTE, attributeMap.get(AD_GROUP_ATTRIBUTE));
                LOG.info("got categories from LDAP");
            }
            for (Map.Entry<String, String> templateEntry : templateMap.entrySet()) {
                String updatedValue = getAttributeValue(attributeMap, templateEntry.getValue());
                //keep the value only if a template variable was substituted
                //or the configured value has no template variables at all
                boolean hasTemplateVariables = getAttributesFromTemplate(templateEntry.getValue(), LDAP_CONFIGURATION_PATTERN).size() > 0;
                // Example: "{givenName}" with givenName=Ann gives "Ann" and is kept; with no such
                // attribute it comes back unchanged and is dropped; a literal "Staff" has no
                // variables and is kept; a result that is empty is dropped.
                if (!updatedValue.isEmpty() && (!templateEntry.getValue().equals(updatedValue) || !hasTemplateVariables)) {
                    resultMap.put(templateEntry.getKey(), updatedValue);
                }
            }
        }
        return resultMap;
    }

    /**
     * Returns the same user, changed in place, or untouched when user is null, mapping is disabled
     * or the product lacks external authentication; nothing here saves the user.
     */
    public static User updateUserAttributes(User user,
                                            UserAuthenticator userAuthenticator,
                                            String username,
                                            String password) {

        if (user == null) {
            return user;
        }

        if (!user.getEngine().getSystemGlobals().isLdapMappingEnabled()) {
            return user;
        }

        if (!Product.getFeatures().supportsExternalAuthentication()) {
            LOG.info("This version of the product doesn't support external authentication");
            return user;
        }

        if (userAuthenticator instanceof TomcatUserAuthenticator) {
            // Set on the authenticator before the attribute lookup below runs.
            boolean enabledGroupSync = user.getEngine().getSystemGlobals().isLdapGroupSynchronizeEnabled();
            ((TomcatUserAuthenticator) userAuthenticator).setAllowedGroupSynchronization(enabledGroupSync);
        }

        Map<String, String> templateMap = getTemplateMap(user.getEngine());
        Map<String, String> ldapAttributeMap = initializeUserAttributesMap(userAuthenticator, templateMap, username, password);

        // Only fields whose key survived the filtering in initializeUserAttributesMap are
        // overwritten; the rest keep their current values.
        if (ldapAttributeMap != null && ldapAttributeMap.size() != 0) {
            if (ldapAttributeMap.containsKey(USER_FIRST_NAME)) {
                user.setFirstName(ldapAttributeMap.get(USER_FIRST_NAME));
            }
            if (ldapAttributeMap.containsKey(USER_LAST_NAME)) {
                user.setLastName(ldapAttributeMap.get(USER_LAST_NAME));
            }
            if (ldapAttributeMap.containsKey(USER_PHONE)) {
                user.setPhone(ldapAttributeMap.get(USER_PHONE));
            }
            if (ldapAttributeMap.containsKey(USER_DISPLAY_NAME)) {
                user.setRealName(ldapAttributeMap.get(USER_DISPLAY_NAME));
            }
            if (ldapAttributeMap.containsKey(USER_DEPARTMENT)) {
                user.setDepartment(ldapAttributeMap.get(USER_DEPARTMENT));
            }
            if (ldapAttributeMap.containsKey(USER_EMAIL)) {
                // Only the first comma-separated value is kept as the email.
                user.setEmail(getFirstLDAPAttributeValue(ldapAttributeMap.get(USER_EMAIL)));
            }
            boolean isLDAPGroupSynchronize = user.getEngine().getSystemGlobals().isLdapGroupSynchronizeEnabled();
            if (isLDAPGroupSynchronize) {
                user = groupSynchronization(ldapAttributeMap, user);
            }
        } else {
            LOG.info("AD/LDAP mapping: no LDAP attributes were found for the provided user");
        }
        return user;
    }

    private static User groupSynchronization(Map<String, String> ldapAttributeMap, User user) {
        Engine engine = user.getEngine();
        boolean enabledLdapNewGroupCreation = engine.getSystemGlobals().isLdapNewGroupCreationEnabled();
        String groupCreationFilterPattern = engine.getSystemGlobals().getGroupCreationFilter();
        GroupServiceImpl impl = new GroupServiceImpl(engine);

        // Starts as all the user's current groups; each group named by the directory is taken out,
        // so what is left are the groups to leave.
        Set<GroupDescription> existingGroups = new HashSet<>();
        // Adding all groups from db to existing groups list
        for (GroupDescription group : engine.groupsByUser(user)) {
            existingGroups.add(group);
        }

        if (ldapAttributeMap.containsKey(AD_GROUP_ATTRIBUTE)) {
            // Example: "CN=Dev,OU=Groups;CN=QA,OU=Groups;" yields two DNs and an empty entry
            // skipped below. Entries are not trimmed, so surrounding spaces become part of the
            // lookup key.
            String [] groups = ldapAttributeMap.get(AD_GROUP_ATTRIBUTE).split(";");

            for (String groupDN : groups) {
                if (Objects.equals(groupDN, "")) {
                    continue;
                }
                GroupDescription group = engine.getGroupByLdapDn(groupDN);

                if (group == null) {
                    // An unknown DN gets a group only when creation is enabled and the filter is
                    // empty or matches the whole DN; an invalid filter never matches, and the
                    // filter must not be null. Existing groups are joined regardless of the
                    // filter.
                    if (!enabledLdapNewGroupCreation || (!groupCreationFilterPattern.isEmpty() && !isGroupDNMatchesFilter(groupDN, groupCreationFilterPattern))) {
                        continue;
                    }
                    // The new group is named with a GUID and titled from the DN's first RDN, made
                    // unique by the group service.
                    group = engine.groupCreateAdmin(Hashing.getGuid());
                    group.setTitle(impl.getUniqueGroupTitle(getTitleFromDN(groupDN)));
                    group.setLdapDN(groupDN);
                    group.setSource(GroupDescription.GroupSource.LDAP);
                }

                if (!engine.usersByGroup(group).contains(user)) {
                    engine.groupMemberAdd(group, user);
                }
                // Saved on every pass, even for groups the user already belonged to; removal from
                // existingGroups relies on GroupDescription equality with the instances from
                // groupsByUser.
                group.save(true);

                // Removing the group from existing groups list
                existingGroups.remove(group);
            }
        }

        // Remove the user from the groups that are remaining (ensure the group was created by LDAP sync)
        for (GroupDescription group : existingGroups) {
            // Groups without a DN are kept; if memberOf was absent, the user leaves every group
            // that has a DN.
            if (Strings.isNullOrEmpty(group.getLdapDN())) {
                continue;
            }
            engine.groupMemberRemove(group, user);
        }
        return user;
    }

    /**
     * Does nothing unless LDAP lookup is enabled. The login is the user's own or, when a username
     * parameter is configured, the first value of that SAML attribute, which is empty when missing
     * and then clears all the user's DN-backed groups.
     */
    public static void groupSynchronization(SamlConfig samlConfig,
                                            User user,
                                            SamlResponse samlResponse) {
        if (!samlConfig.isEnableLdapLookup()) {
            return;
        }

        String login = user.getLogin();
        if (!StringUtils.isEmpty(samlConfig.getUsernameParam())) {
            Map<String, List<String>> attributeValues = samlResponse.getAttributeValues();
            login = getFirstValue(samlConfig.getUsernameParam(), attributeValues);
        }

        if (login != null && !login.isEmpty()) {
            makeLDAPGroupsMapping(user, login);
        } else {
            removeLdapGroupsAssociatedWithUser(user);
            LOG.info("Enable to make groups synchronization for the user because username parameter from LDAP response is empty");
        }
    }

    /**
     * Removes the user from every group of theirs that has an LDAP DN, whatever the group's
     * source.
     */
    public static void removeLdapGroupsAssociatedWithUser(User user) {
        Engine engine = user.getEngine();
        for (GroupDescription group : engine.groupsByUser(user)) {
            if (Strings.isNullOrEmpty(group.getLdapDN())) {
                continue;
            }
            engine.groupMemberRemove(group, user);
        }
    }

    /**
     * Acts only when the active authenticator is a TomcatUserAuthenticator; attributes are fetched
     * by login alone, with no password, and an empty or null result clears the user's DN-backed
     * groups instead of syncing.
     */
    public static void makeLDAPGroupsMapping(User user, String ldapLogin) {
        // find if ldap is enabled
        UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
        //if enable find attributes mapping for a user and make groups mapping
        String login = ldapLogin;
        if (userAuthenticator instanceof TomcatUserAuthenticator) {
            Map<String, String> attributeMap = ((TomcatUserAuthenticator) userAuthenticator).getUserAttributesByLogin(login);

            if (attributeMap == null || attributeMap.size() == 0) {
                LOG.info("Didn't find any attribute mapping for user " + login);
                removeLdapGroupsAssociatedWithUser(user);
                return;
            }
            groupSynchronization(attributeMap, user);

        }
    }

    private static String getFirstLDAPAttributeValue(String ldapAttribute) {
        return Arrays.asList(ldapAttribute.split(",")).get(0);
    }

    /**
     * Example: "CN=Developers,OU=Groups,DC=corp" gives "Developers". If the first RDN has no "="
     * or nothing after it, the whole DN is returned.
     */
    private static String getTitleFromDN(String dn) {
        String result = dn;
        String[] names = dn.split(",");

        if (names[0].contains("=")) {
            String[] parts = names[0].split("=");
            if (parts.length > 1) {
                result = parts[1].trim();
            }
        }

        return result;
    }

    /**
     * Adds memberOf to the caller's set, so the group list is always requested. Any other
     * authenticator type yields an empty map, which makes initializeUserAttributesMap return null.
     */
    private static Map<String, String> getAttributesFromLDAP(UserAuthenticator userAuthenticator,
                                                             Set<String> attributes,
                                                             String login,
                                                             String password) {

        Map<String, String> attributeMap = new HashMap<>();
        attributes.add(AD_GROUP_ATTRIBUTE);
        if (userAuthenticator instanceof TomcatUserAuthenticator) {
            attributeMap = ((TomcatUserAuthenticator) userAuthenticator).getUserAttributes(attributes.toArray(new String[attributes.size()]), login, password);
        }
        return attributeMap;
    }

    /**
     * Maps each whole placeholder to its name without braces, e.g. "{sn}, {givenName}" gives {sn}
     * to sn and {givenName} to givenName; repeated placeholders collapse into one entry.
     */
    private static Map<String, String> getAttributesFromTemplate(String template, String pattern) {

        Map<String, String> attributeMap = new HashMap<>();

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(template);
        while (m.find()) {
            String value = m.group().replace("{", "").replace("}", "");
            attributeMap.put(m.group(), value);
        }
        return attributeMap;
    }

    /**
     * Once at least one placeholder is found, each placeholder is replaced by its value or by an
     * empty string. Example: "{givenName} {sn}" with only givenName=Ann gives "Ann "; with neither
     * found the template comes back unchanged.
     */
    private static String getAttributeValue(Map<String, String> attributeMap,
                                            String template) {

        String result = template;
        boolean updatedTemplate = false;

        Map<String, String> templateMap = getAttributesFromTemplate(template, LDAP_CONFIGURATION_PATTERN);
        for (Map.Entry<String, String> templateEntry : templateMap.entrySet()) {
            String value = "";
            if (attributeMap.containsKey(templateEntry.getValue())) {
                updatedTemplate = true;
                value = attributeMap.get(templateEntry.getValue());
            } else {
                LOG.info("LDAP: no mapping for the " + templateEntry.getValue() + " template parameter");
            }
            result = result.replace(templateEntry.getKey(), value);
        }
        if (!updatedTemplate) {
            LOG.info("LDAP: not found mapping for " + template);
            return template;
        }
        return result;
    }

    /**
     * String.matches requires the whole DN to match, not a substring.
     */
    private static boolean isGroupDNMatchesFilter(String groupDN, String pattern) {
        try {
            return groupDN.matches(pattern);
        } catch (PatternSyntaxException ex) {
            // Syntax error in the regular expression
            LOG.info("We got exception while applying this pattern " + pattern + " Exception info:" + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when the attribute is absent or has no values.
     */
    private static String getFirstValue(String attributeName, Map<String, List<String>> attributeValues) {
        if (attributeValues.get(attributeName) == null || attributeValues.get(attributeName).size() == 0) {
            return "";
        }
        return attributeValues.get(attributeName).get(0);
    }

}
