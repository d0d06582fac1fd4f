/*
 * Process-wide settings held in mutable static fields and read where they are used; filesRoot
 * defaults to the working directory.
 */
package inform.agent;

/**
 * The agent's settings.
 */
public class Ini {
    /** Directory under which scripts' relative file names lie. */
    public static String filesRoot = ".";

    /** The LDAP directory: host, port, the account the agent binds as, where users are searched. */
    public static String ldapHost;
    /**
     * 389 is the standard LDAP port.
     */
    public static int ldapPort = 389;
    public static String ldapAuthDN;
    public static String ldapAuthPassword;
    public static String ldapBaseDN;
    /** Attribute of a user entry that holds the login. */
    public static String ldapUserAttr;
    /**
     * With ldapQueryGroups, the attribute of a group entry that holds the member's login; else the
     * attribute of the user entry that holds the DNs of its groups.
     */
    public static String ldapGroupsAttr;
    public static boolean ldapQueryGroups;
    /** Group a user must belong to (empty: any user). */
    public static String ldapGroup;
}
