/*
 * Reads the admin role and group memberships from a SAML response and keeps the user's DN-backed
 * groups in step with it, following the same pattern as the LDAP group sync. groupSynchronization
 * gathers the user's current groups, joins or creates a group for every DN in the configured
 * member-of attribute, then removes the user from the remaining groups that have a DN.
 */
package com.welvitro.ccollab.auth;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.group.GroupService;
import com.welvitro.ccollab.group.GroupServiceImpl;
import com.welvitro.ccollab.sso.saml.SamlResponse;
import com.welvitro.util.Strings;
import com.welvitro.utils.Hashing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamlAuthUtils {
    private static final Log LOG = LogFactory.getLog(SamlAuthUtils.class);

    public static final String ROLE_ATTRIBUTE = "Role";

    /**
     * True only when the Role attribute holds an exact, case-sensitive "admin" value; a missing
     * attribute gives false.
     */
    public static boolean isUserSamlAdmin(SamlResponse samlResponse) {
        Map<String, List<String>> attributeValues = samlResponse.getAttributeValues();
        if (attributeValues.containsKey(ROLE_ATTRIBUTE)) {
            List<String> userRoles = attributeValues.get(ROLE_ATTRIBUTE);
            return userRoles.contains("admin");
        }

        return false;
    }

    /**
     * Make groups sync as in LDAP
     */
    public static void groupSynchronization(SamlResponse samlResponse, SamlConfig samlConfig, User user) {
        Engine engine = user.getEngine();
        GroupServiceImpl impl = new GroupServiceImpl(engine);
        String groupCreationFilterPattern = samlConfig.getRegexSamlGroupMapping();

        Map<String, List<String>> samlAttributeMap = samlResponse.getAttributeValues();
        Set<GroupDescription> existingGroups = getExistingGroups(user, engine);

        // If the member-of attribute is absent no groups are processed, but the removal step below
        // still runs, so the user leaves every group with a DN.
        if (samlAttributeMap.containsKey(samlConfig.getMemberOfParam())) {
            List<String> groups = samlAttributeMap.get(samlConfig.getMemberOfParam());

            // A single value is treated as a semicolon-separated list; several values are used as
            // they are. Example: ["A;B"] gives A and B, while ["A","B;C"] keeps "B;C" as one DN.
            if (groups.size() == 1) {
                groups = Arrays.asList(groups.get(0).split(";"));
            }
            processSamlGroups(groups, engine, groupCreationFilterPattern, impl, user, existingGroups, samlConfig);
        }

        removeUserFromGroups(existingGroups, user, engine);
    }

    private static Set<GroupDescription> getExistingGroups(User user, Engine engine) {
        // Adding all groups from db to existing groups list
        Set<GroupDescription> existingGroups = new HashSet<>();
        for (GroupDescription group : engine.groupsByUser(user)) {
            existingGroups.add(group);
        }
        return existingGroups;
    }

    private static void processSamlGroups(List<String> groups, Engine engine, String groupCreationFilterPattern, GroupService groupService, User user, Set<GroupDescription> existingGroups, SamlConfig samlConfig) {

        for (String groupSaml : groups) {
            // Entries are trimmed, and blank ones skipped.
            String groupDN = groupSaml.trim();
            if (Objects.equals(groupDN, "")) {
                continue;
            }

            GroupDescription group = engine.getGroupByLdapDn(groupDN);

            if (group == null) {
                // A new group needs creation enabled and, when a filter is set, a whole-DN regex
                // match; an invalid regex blocks creation and the filter must not be null.
                // Existing groups are joined whatever the filter.
                if (!samlConfig.isEnableNewGroupsCreation() || (!groupCreationFilterPattern.isEmpty() && !isGroupDNMatchesFilter(groupDN, groupCreationFilterPattern))) {
                    continue;
                }

                group = engine.groupCreateAdmin(Hashing.getGuid());
                // Unlike the LDAP path, the title is built from the whole trimmed DN rather than
                // its first RDN.
                group.setTitle(groupService.getUniqueGroupTitle(groupDN));
                group.setLdapDN(groupDN);
                group.setSource(GroupDescription.GroupSource.SAML);
            }

            if (!engine.usersByGroup(group).contains(user)) {
                engine.groupMemberAdd(group, user);
            }

            // Saved on every pass; removal from existingGroups relies on GroupDescription equality
            // with the instances returned by groupsByUser.
            group.save(true);

            // Removing the group from existing groups list
            existingGroups.remove(group);
        }
    }

    private static void removeUserFromGroups(Set<GroupDescription> existingGroups, User user, Engine engine) {
        // Remove the user from the groups that are remaining (only groups with a DN, i.e. created by a directory sync)
        for (GroupDescription group : existingGroups) {
            // Only the DN is checked, so groups created by LDAP sync are also left here when the
            // SAML response does not list them.
            if (Strings.isNullOrEmpty(group.getLdapDN())) {
                continue;
            }
            engine.groupMemberRemove(group, user);
        }
    }

    private static boolean isGroupDNMatchesFilter(String groupDN, String pattern) {
        try {
            return groupDN.matches(pattern);
        } catch (PatternSyntaxException ex) {
            // Syntax error in the regular expression
            LOG.info("We got exception while applying this pattern " + pattern + " Exception info:" + ex.getMessage());
            return false;
        }
    }
}
