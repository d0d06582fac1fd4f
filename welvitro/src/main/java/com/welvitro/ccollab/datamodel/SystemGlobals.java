/*
 * Reads every key/value row of table systemglobals into a map once, when the engine builds the
 * object, and answers each getter from that map, falling back to a per-setting default when a key
 * is absent. Each setter goes through set, which deletes the key's row and inserts the new value
 * on the engine's connection before updating the map. A null value therefore removes the setting
 * and brings its default back. Typed helpers turn booleans, numbers, enums and line lists into
 * stored text and back. Nested enums supply the admin pages' choices with their constant names as
 * stored values, while static members hold JVM-wide folders and start-up actions.
 */
package com.welvitro.ccollab.datamodel;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.Strings;
import com.welvitro.utils.Hashing;

/**
 * The server's settings, kept as key/value rows in table systemglobals; a setting that was never
 * set has its default. Setters write at once. The folder of the file-content store is set from
 * the web application's configuration at start and kept for the JVM.
 */
public class SystemGlobals implements IReviewSettings
{
    /**
     * Keys name the rows of systemglobals. Renaming one leaves its stored value behind under the
     * old name, and the setting reads its default again.
     */
    private static final String KEY_LOGIN_TICKET_TTL_SECONDS = "loginTicketTtlSeconds";
    private static final String KEY_URL_EXTERNAL = "urlExternal";
    private static final String KEY_INSTANCE_ID = "instanceId";
    private static final String KEY_INSTANCE_INFO = "instanceInfo";

    private static final String KEY_SSO_ENABLED = "ssoEnabled";
    private static final String KEY_SSO_ACTIVE_TOKEN = "ssoActiveToken";
    private static final String KEY_CLEAR_COOKIES_ON_SESSION_END = "clearCookiesOnSessionEnd";
    private static final String KEY_SECURE_AUTHENTICATION_COOKIES = "secureAuthenticationCookies";
    private static final String KEY_EMAIL_ENABLED = "emailEnabled";
    private static final String KEY_DEFAULT_FROM_ADDRESS = "emailDefaultFromAddress";
    private static final String KEY_SUPPORT_EMAIL_ADDRESS = "emailSupportAddress";
    private static final String KEY_MAIL_SUBJECT_PREFIX = "emailSubjectPrefix";
    private static final String KEY_SMTP_HOST = "smtpHost";
    private static final String KEY_SMTP_PORT = "smtpPort";
    private static final String KEY_SMTP_USER_NAME = "smtpUserName";
    private static final String KEY_SMTP_PASSWORD = "smtpPassword";
    private static final String KEY_LDAP_MAPPING = "ldapMappingEnabled";
    private static final String KEY_LDAP_GROUP_SYNCHRONIZE = "ldapGroupSynchronizeEnabled";
    private static final String KEY_LDAP_NEW_GROUP_CREATION = "ldapNewGroupCreationEnabled";
    private static final String KEY_LDAP_GROUP_CREATION_FILTER = "ldapGroupCreationFilter";
    private static final String KEY_LDAP_DISPLAY_NAME = "ldapDisplayName";
    private static final String KEY_LDAP_EMAIL = "ldapEmail";
    private static final String KEY_LDAP_FIRST_NAME = "ldapFirstName";
    private static final String KEY_LDAP_LAST_NAME = "ldapLastName";
    private static final String KEY_LDAP_PHONE = "ldapPhone";
    private static final String KEY_LDAP_DEPARTMENT = "ldapDepartment";
    private static final String KEY_ENABLE_GITHUB = "enableGitHubIntegration";
    private static final String KEY_ENABLE_GITLAB = "enableGitLabIntegration";
    private static final String KEY_ENABLE_BITBUCKET = "enableBitbucketIntegration";
    private static final String KEY_ENABLE_AZURE_GIT = "enableAzureGitIntegration";
    private static final String KEY_ENABLE_JIRA = "enableJiraIntegration";
    private static final String KEY_ENABLE_JIRA_LEGACY = "enableJiraLegacyIntegration";
    private static final String KEY_ENABLE_TFS = "enableTfsIntegration";
    private static final String KEY_REMOTE_GROUPS_SYNC = "remoteSystemGroupsSyncEnabled";
    private static final String KEY_REMOTE_LOGGING = "remoteSystemLoggingEnabled";
    private static final String KEY_REMOTE_USER_ADMINS = "remoteSystemUserAdminsEnabled";
    private static final String KEY_COMPANY_NAME = "companyName";
    private static final String KEY_SHOW_COMPANY_LOGO = "showCompanyLogo";
    private static final String KEY_SYSTEM_WIDE_MESSAGE = "systemWideMessage";
    private static final String KEY_SHOW_SYSTEM_DUMP_TO_USERS = "showSystemDumpToUsers";
    private static final String KEY_COLLECT_METRICS = "collectMetrics";
    private static final String KEY_DEFECT_LABEL_SINGULAR = "defectLabelSingular";
    private static final String KEY_DEFECTS_LABEL_PLURAL = "defectsLabelPlural";
    private static final String KEY_MINIMUM_REFRESH_INTERVAL = "minimumRefreshInterval";
    private static final String KEY_SHOW_REPORTS_ACCESS = "showReportsAccess";
    private static final String KEY_SUBSCRIPTIONS_ACCESS = "subscriptionsAccess";
    private static final String KEY_REVIEW_ACCESS_RESTRICTED = "reviewAccessRestricted";
    private static final String KEY_WEB_UI_THEME_DEFAULT = "webUIThemeDefault";
    private static final String KEY_SUBSCRIPTIONS_MODE = "subscriptionsMode";
    private static final String KEY_ESIG_ENABLE_STATUS = "eSigEnableStatus";
    private static final String KEY_ESIG_ROLES = "eSigRoles";
    private static final String KEY_LAST_SERVER_START = "lastServerStart";
    private static final String KEY_MINIMUM_JAVA_CLIENT_BUILD = "minimumJavaClientBuild";
    private static final String KEY_ALLOW_DUPLICATE_GROUP_NAMES = "allowDuplicateGroupNames";
    private static final String KEY_REVIEW_DEADLINE_DEFAULT = "reviewDeadlineDefault";
    private static final String KEY_COMPACT_VIEW = "compactView";
    private static final String KEY_RESTRICTED_FILE_PATTERNS = "restrictedFilePatterns";
    private static final String KEY_BINARY_FILE_PATTERNS = "binaryFilePatterns";
    private static final String KEY_IMAGE_FILE_PATTERNS = "imageFilePatterns";
    private static final String KEY_TEXT_FILE_PATTERNS = "textFilePatterns";

    /** Who may open the reports. */
    public enum UserAccess implements IDropDownItem
    {
        /** Every user, seeing every review in them. */
        ALL( "All users" ),
        /** Every user, seeing only the reviews the user may access. */
        RESPECT_PERMS( "All users, restricted to the reviews they may access" ),
        /** Administrators only. */
        ADMINS( "Administrators only" );

        /**
         * The label shown in the admin page's choice; the stored value is the constant name
         * returned by getValue.
         */
        private final String displayName;

        UserAccess( String displayName )
        {
            this.displayName = displayName;
        }

        public boolean hasAccess( User user )
        {
            // Because && binds tighter than ||, ALL and RESPECT_PERMS let anyone in, including a
            // null user, while ADMINS needs a non-null system administrator.
            return this != ADMINS || user != null && user.isSystemAdministrator();
        }

        /** Whether the reports shown to the user must leave out the reviews the user may not access. */
        public boolean doPermsProcessing( User user )
        {
            // Administrators are never filtered. Under RESPECT_PERMS a null user or a
            // non-administrator gets true, and under ALL or ADMINS the answer is false for
            // everyone.
            return this == RESPECT_PERMS && ( user == null || !user.isSystemAdministrator() );
        }

        @Override
        public String getValue()
        {
            // Returning the constant name keeps form values equal to the text setEnum stores and
            // getEnum matches.
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /** Who may edit subscriptions. */
    public enum SubscriptionsAccess implements IDropDownItem
    {
        /**
         * Stored by constant name, so renaming a constant makes a stored choice fall back to USER
         * in getSubscriptionsAccess.
         */
        ADMIN( "Administrators only" ),
        USER( "All users" );

        private final String displayName;

        SubscriptionsAccess( String displayName )
        {
            this.displayName = displayName;
        }

        @Override
        public String getValue()
        {
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /** How subscriptions add their subscribers to new reviews. */
    public enum SubscriptionsMode implements IDropDownItem
    {
        /**
         * Stored by constant name; a stored name that matches no constant reads as MANDATORY in
         * getSubscriptionsMode.
         */
        MANDATORY( "Mandatory, with the subscribed role" ),
        MANDATORY_ALLOW_ROLE_CHANGE( "Mandatory, the role may be changed" ),
        SUGGESTED( "Suggested, the author may remove them" ),
        DISABLED( "Disabled" );

        private final String displayName;

        SubscriptionsMode( String displayName )
        {
            this.displayName = displayName;
        }

        @Override
        public String getValue()
        {
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /** Whether reviews need electronic signatures: never, for all reviews, or as their template's roles say. */
    public enum ESigEnableStatus implements IDropDownItem
    {
        /**
         * Stored by constant name; getEnableESigs treats every constant except NO as signatures
         * on.
         */
        NO( "No" ),
        GLOBAL( "Global based" ),
        TEMPLATE( "Template based" );

        private final String displayName;

        ESigEnableStatus( String displayName )
        {
            this.displayName = displayName;
        }

        @Override
        public String getValue()
        {
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /**
     * The review roles that sign completed reviews when signatures are global; the id is the role
     * type (a role's id modulo 4, as the reports count them).
     */
    public enum ESigRole implements IDropDownItem
    {
        /**
         * The numbers must stay distinct and within 0 to 3, because isRequiredToSign compares them
         * with a role id modulo 4.
         */
        OBSERVER( 0, "Observer" ),
        MODERATOR( 1, "Moderator" ),
        AUTHOR( 2, "Author" ),
        REVIEWER( 3, "Reviewer" );

        /**
         * The role kind compared against, not the id of any stored role.
         */
        private final int roleId;
        private final String displayName;

        ESigRole( int roleId, String displayName )
        {
            this.roleId = roleId;
            this.displayName = displayName;
        }

        public int getRoleId()
        {
            return roleId;
        }

        @Override
        public String getValue()
        {
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /** The library that renders document pages. */
    public enum PageConverterFramework
    {
        /**
         * Stored by constant name under its own key; a stored name matching neither constant reads
         * as the default in getPageConverterFramework.
         */
        APACHE,
        ASPOSE
    }

    /** Login tickets live 30 days unless an administrator sets otherwise. */
    static final int DEFAULT_LOGIN_TICKET_TTL_SECONDS = 30 * 24 * 3600;

    /**
     * volatile so a path set by one thread is seen by every other thread. Until set, it points to
     * a folder under java.io.tmpdir. It is shared by every engine in the JVM and never stored in
     * the database.
     */
    private static volatile File contentCache = new File( System.getProperty( "java.io.tmpdir" ), "content-cache" );
    /**
     * Follows the same rules as contentCache: a JVM-wide volatile path, defaulting to a folder
     * under java.io.tmpdir until setWebserver runs.
     */
    private static volatile File webserver = new File( System.getProperty( "java.io.tmpdir" ), "webserver" );

    /**
     * Gives set access to the connection and lets getUrlExternal fall back to the engine's own
     * URL.
     */
    private final Engine engine;
    /**
     * The in-memory copy of the table. Getters never query the database, so rows changed other
     * than through this object are only seen once a new SystemGlobals is built.
     */
    private final Map<String, String> values = new HashMap<String, String>();

    /** Reads every setting through the engine's connection; a database without a data model yet has the defaults. */
    SystemGlobals( Engine engine, Connection connection ) throws SQLException
    {
        this.engine = engine;
        // Before the data model exists there is no table to read, so the map stays empty and every
        // getter returns its default.
        if ( engine.getDatabaseCondition() == DatabaseCondition.NOT_INITIALIZED )
            return;
        try ( Statement statement = connection.createStatement();
              ResultSet rs = statement.executeQuery( "SELECT systemglobals_key, systemglobals_value FROM systemglobals" ) )
        {
            // The value column's type differs between databases, so the dialect turns whatever the
            // driver returns into text. If a key appears twice, the last row read wins.
            while ( rs.next() )
                values.put( rs.getString( 1 ), engine.getImplData().getDialect().convertSqlToString( rs.getObject( 2 ) ) );
        }
        // Applies the stored logging choice to the HTTP client as soon as the settings are known;
        // setRemoteSystemLoggingEnabled does the same whenever the choice changes.
        com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient.setLogging( getRemoteSystemLoggingEnabled() );
    }

    /** The folder of the file-content store. */
    public static File getContentCache()
    {
        return contentCache;
    }

    public static void setContentCache( String path )
    {
        // Takes the path as given; nothing is created or checked here.
        contentCache = new File( path );
    }

    /** The folder of the files the server publishes under /webserver. */
    public static File getWebserver()
    {
        return webserver;
    }

    public static void setWebserver( String path )
    {
        webserver = new File( path );
    }

    private String get( String key )
    {
        // Null means the key has no row; each caller turns that into its own default.
        return values.get( key );
    }

    private void set( String key, String value )
    {
        try
        {
            // Uses the engine's own connection rather than one handed in, so the change is written
            // while the setter runs and not when engine objects are saved.
            final Connection connection = engine.getImplData().getConnection();
            // Deleting first means a key never has two rows, whether or not it existed before, so
            // no separate update branch is needed.
            try ( PreparedStatement delete = connection.prepareStatement( "DELETE FROM systemglobals WHERE systemglobals_key = ?" ) )
            {
                delete.setString( 1, key );
                delete.executeUpdate();
            }
            // A null value stops after the delete; this is how setters clear a setting back to its
            // default.
            if ( value != null )
            {
                try ( PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO systemglobals (systemglobals_key, systemglobals_value) VALUES (?, ?)" ) )
                {
                    insert.setString( 1, key );
                    insert.setString( 2, value );
                    insert.executeUpdate();
                }
            }
        }
        catch ( SQLException e )
        {
            // Thrown before the map is touched, so after a failure the map keeps the value it had.
            throw new DataModelException( "Could not save setting " + key, e );
        }
        // The map is brought in line with the database only after both statements succeeded.
        if ( value == null )
            values.remove( key );
        else
            values.put( key, value );
    }

    private boolean getBoolean( String key, boolean defaultValue )
    {
        final String value = get( key );
        // Boolean.parseBoolean accepts only "true" in any letter case. A stored "yes" or "1" reads
        // as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean( value );
    }

    /**
     * A null Boolean deletes the key so the getter's default applies again; for example,
     * setCollectMetrics(null) makes getCollectMetrics true again.
     */
    private void setBoolean( String key, Boolean value )
    {
        set( key, value == null ? null : value.toString() );
    }

    private String getString( String key, String defaultValue )
    {
        final String value = get( key );
        // An empty stored string is returned as it is; only a missing key gets the default.
        return value == null ? defaultValue : value;
    }

    private <E extends Enum<E>> E getEnum( String key, Class<E> type, E defaultValue )
    {
        final String value = get( key );
        // Matching uses the exact, case-sensitive constant name. A stored name that no constant
        // has gives the default instead of an error.
        if ( value != null )
            for ( E constant : type.getEnumConstants() )
                if ( constant.name().equals( value ) )
                    return constant;
        return defaultValue;
    }

    /**
     * Stores name(), the same text getEnum compares against; null clears the key.
     */
    private void setEnum( String key, Enum<?> value )
    {
        set( key, value == null ? null : value.name() );
    }

    /** Seconds a new login ticket lives; 0 for tickets that never expire. */
    public int getLoginTicketTtlSeconds()
    {
        // An absent key falls back to 30 × 24 × 3600 = 2,592,000 seconds, passed to
        // NumberUtils.parseInteger as its default.
        return NumberUtils.parseInteger( get( KEY_LOGIN_TICKET_TTL_SECONDS ), DEFAULT_LOGIN_TICKET_TTL_SECONDS );
    }

    /**
     * Stored as decimal text; for example, one hour is stored as "3600".
     */
    public void setLoginTicketTtlSeconds( int seconds )
    {
        set( KEY_LOGIN_TICKET_TTL_SECONDS, Integer.toString( seconds ) );
    }

    /**
     * The URL under which users reach the server, "" when none is set; with orEngineUrl, an unset
     * URL falls back to the one the engine's request came in on (when known).
     */
    public String getUrlExternal( boolean orEngineUrl )
    {
        final String url = get( KEY_URL_EXTERNAL );
        // An empty stored URL counts as unset, the same as a missing key.
        if ( url != null && !url.isEmpty() )
            return url;
        // The engine's URL is used only when the caller asks for it and the engine has one.
        if ( orEngineUrl && engine.getExternalUrl() != null )
            return engine.getExternalUrl();
        return "";
    }

    /**
     * Blank input, after trimming, clears the key. Other input is stored trimmed, so
     * getUrlExternal never returns surrounding spaces.
     */
    public void setUrlExternal( String url )
    {
        set( KEY_URL_EXTERNAL, url == null || url.trim().isEmpty() ? null : url.trim() );
    }

    /**
     * Registers this server as the one using the database: stores a new random instance id with
     * the description of the server, and returns the id. A server that later finds another id
     * stored knows that another server has taken the database over.
     */
    public String generateInstanceId( String instanceInfo )
    {
        // Each call makes a new GUID. The id is written before the description, and the id is
        // returned so the caller can later compare it with getInstanceId.
        final String instanceId = Hashing.getGuid();
        set( KEY_INSTANCE_ID, instanceId );
        set( KEY_INSTANCE_INFO, instanceInfo );
        return instanceId;
    }

    /** The id of the server that last registered itself, null if none did. */
    public String getInstanceId()
    {
        return get( KEY_INSTANCE_ID );
    }

    /** The description of the server that last registered itself, "" if none did. */
    public String getInstanceInfo()
    {
        // Empty rather than null, so callers can show it without a check.
        return Strings.nullToEmpty( get( KEY_INSTANCE_INFO ) );
    }

    /** The path as a URL under the server's external URL (see getUrlExternal); the bare path when no URL is known. */
    public String getUrlExternalObject( String path, boolean orEngineUrl )
    {
        final String base = getUrlExternal( orEngineUrl );
        // With no known base, the path comes back unchanged.
        if ( base.isEmpty() )
            return path;
        // Joins with one slash only when the base lacks one. For example, base "h/app" with path
        // "r" gives "h/app/r", and base "h/app/" gives the same result.
        return base.endsWith( "/" ) ? base + path : base + "/" + path;
    }

    /** Records the start of this server (setting lastServerStart, UTC) and puts the saved triggers in force. */
    public void onServerStart()
    {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; Locale.ROOT keeps
        // the digits locale-neutral.
        final SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ROOT );
        format.setTimeZone( UtcDateUtils.UTC_TIMEZONE );
        set( KEY_LAST_SERVER_START, format.format( new Date() ) );
        // Runs after the timestamp is saved; if set throws, the triggers are not loaded.
        createTriggers( engine );
    }

    // ---------------------------------------------------------------- licence (kept by LicenseStore)

    public String getLicenseList()
    {
        // Licence data is not in the values map; these getters ask LicenseStore or LicenseManager
        // on every call.
        return LicenseStore.getLicenseList( engine );
    }

    public String getLicenseCompanyKey()
    {
        return LicenseStore.getCompanyKey( engine );
    }

    public String getLicenseProductToken()
    {
        return LicenseStore.getProductToken( engine );
    }

    /** The Node ID licence codes are made for. */
    public String getServerLicenseNodeIDString()
    {
        return LicenseStore.getNodeId( engine );
    }

    /** The id of this server's data, which licence codes are made for (its Node ID). */
    public String getServerGuid()
    {
        // Returns the same value as getServerLicenseNodeIDString, since both read
        // LicenseStore.getNodeId.
        return LicenseStore.getNodeId( engine );
    }

    /** Gives the server a new Node ID (licence codes made for the old one no longer fit). */
    public void regenerateServerGuid()
    {
        // Delegates to LicenseStore; nothing in the values map changes.
        LicenseStore.regenerateNodeId( engine );
    }

    /** The last day (yyyy-MM-dd, UTC) of upgrades of the licence in force, "" when there is none or it has no end. */
    public String getLicenseExpirationDate()
    {
        final LicenseCode code = LicenseManager.getStoredLicenseCode( engine );
        // Both cases, no stored licence or a licence without an upgrade end, give the empty
        // string.
        if ( code == null || code.getUpgradeExpirationDate() == null )
            return "";
        // Formatted in UTC so the day shown does not depend on the server's time zone.
        final SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd", Locale.ROOT );
        format.setTimeZone( UtcDateUtils.UTC_TIMEZONE );
        return format.format( code.getUpgradeExpirationDate() );
    }

    /** Fixed seats of the licence in force, 0 when none is. */
    public int getLicenseFixedUsers()
    {
        final LicenseCode code = LicenseManager.getStoredLicenseCode( engine );
        // Each seat getter reads the stored licence code again, so a newly stored code counts at
        // once.
        return code == null ? 0 : code.getNumFixedUsers();
    }

    /** Floating seats of the licence in force, 0 when none is. */
    public int getLicenseFloatingUsers()
    {
        final LicenseCode code = LicenseManager.getStoredLicenseCode( engine );
        return code == null ? 0 : code.getNumFloatingUsers();
    }

    // ---------------------------------------------------------------- sign-on and cookies

    public boolean isSSOEnabled()
    {
        return getBoolean( KEY_SSO_ENABLED, false );
    }

    public void setEnableSSO( boolean enabled )
    {
        // A primitive boolean argument is always boxed to a value, so this setter stores true or
        // false and can never clear the key.
        setBoolean( KEY_SSO_ENABLED, enabled );
    }

    /** The name of the single sign-on system in use, null if none is chosen. */
    public String getSsoActiveToken()
    {
        // Null until set; setSsoActiveToken(null) clears it again.
        return get( KEY_SSO_ACTIVE_TOKEN );
    }

    public void setSsoActiveToken( String token )
    {
        set( KEY_SSO_ACTIVE_TOKEN, token );
    }

    /**
     * The return type is boxed but the value is never null, because getBoolean supplies false for
     * a missing key.
     */
    public Boolean getClearCookiesOnSessionEnd()
    {
        return getBoolean( KEY_CLEAR_COOKIES_ON_SESSION_END, false );
    }

    public void setClearCookiesOnSessionEnd( Boolean clear )
    {
        setBoolean( KEY_CLEAR_COOKIES_ON_SESSION_END, clear );
    }

    public boolean getSecureAuthenticationCookies()
    {
        return getBoolean( KEY_SECURE_AUTHENTICATION_COOKIES, false );
    }

    public void setSecureAuthenticationCookies( Boolean secure )
    {
        setBoolean( KEY_SECURE_AUTHENTICATION_COOKIES, secure );
    }

    // ---------------------------------------------------------------- e-mail

    /** Whether the server sends e-mail; off until an administrator has set up the mail server. */
    public boolean isEmailEnabled()
    {
        return getBoolean( KEY_EMAIL_ENABLED, false );
    }

    public void setEmailEnabled( Boolean enabled )
    {
        setBoolean( KEY_EMAIL_ENABLED, enabled );
    }

    /** The sender of the server's e-mail, "" for the system user's address. */
    public String getDefaultFromAddress()
    {
        // An empty result is the unset case; the stored text is not checked as an address here.
        return getString( KEY_DEFAULT_FROM_ADDRESS, "" );
    }

    public void setDefaultFromAddress( String address )
    {
        set( KEY_DEFAULT_FROM_ADDRESS, address );
    }

    /** Where users ask for help; the product's support address until one is set. */
    public String getSupportEmailAddress()
    {
        // The fallback is read from Product.current on each call and is not stored until someone
        // sets a value.
        return getString( KEY_SUPPORT_EMAIL_ADDRESS, Product.current.getProductSupportEmail() );
    }

    public void setSupportEmailAddress( String address )
    {
        set( KEY_SUPPORT_EMAIL_ADDRESS, address );
    }

    public String getMailSubjectPrefix()
    {
        return getString( KEY_MAIL_SUBJECT_PREFIX, "" );
    }

    public void setMailSubjectPrefix( String prefix )
    {
        set( KEY_MAIL_SUBJECT_PREFIX, prefix );
    }

    public String getSmtpHost()
    {
        return getString( KEY_SMTP_HOST, "" );
    }

    public void setSmtpHost( String host )
    {
        set( KEY_SMTP_HOST, host );
    }

    public int getSmtpPort()
    {
        // An unset port reads as 25, passed to NumberUtils.parseInteger as its default.
        return NumberUtils.parseInteger( get( KEY_SMTP_PORT ), 25 );
    }

    public void setSmtpPort( int port )
    {
        set( KEY_SMTP_PORT, Integer.toString( port ) );
    }

    public String getSmtpUserName()
    {
        return getString( KEY_SMTP_USER_NAME, "" );
    }

    public void setSmtpUserName( String userName )
    {
        set( KEY_SMTP_USER_NAME, userName );
    }

    public String getSmtpPassword()
    {
        return getString( KEY_SMTP_PASSWORD, "" );
    }

    public void setSmtpPassword( String password )
    {
        set( KEY_SMTP_PASSWORD, password );
    }

    // ---------------------------------------------------------------- LDAP

    /** Whether users' names, e-mail, phone and department come from the directory (names of its attributes below). */
    public boolean isLdapMappingEnabled()
    {
        return getBoolean( KEY_LDAP_MAPPING, false );
    }

    public void setEnableLdapMapping( Boolean enabled )
    {
        setBoolean( KEY_LDAP_MAPPING, enabled );
    }

    public boolean isLdapGroupSynchronizeEnabled()
    {
        return getBoolean( KEY_LDAP_GROUP_SYNCHRONIZE, false );
    }

    public void setEnableLdapGroupSynchronize( Boolean enabled )
    {
        setBoolean( KEY_LDAP_GROUP_SYNCHRONIZE, enabled );
    }

    public boolean isLdapNewGroupCreationEnabled()
    {
        return getBoolean( KEY_LDAP_NEW_GROUP_CREATION, false );
    }

    public void setEnableLdapNewGroupCreation( Boolean enabled )
    {
        setBoolean( KEY_LDAP_NEW_GROUP_CREATION, enabled );
    }

    /** The pattern the directory groups that get a group here must match, "" for all. */
    public String getGroupCreationFilter()
    {
        // The setter for this key, setGroupCreationFilter, appears further down with the admin
        // page settings.
        return getString( KEY_LDAP_GROUP_CREATION_FILTER, "" );
    }

    public String getLdapDisplayName()
    {
        // Each attribute getter falls back to a common directory attribute name; the matching
        // setters further down store whatever name they are given.
        return getString( KEY_LDAP_DISPLAY_NAME, "displayName" );
    }

    public String getLdapEmail()
    {
        return getString( KEY_LDAP_EMAIL, "mail" );
    }

    public String getLdapFirstName()
    {
        return getString( KEY_LDAP_FIRST_NAME, "givenName" );
    }

    public String getLdapLastName()
    {
        return getString( KEY_LDAP_LAST_NAME, "sn" );
    }

    public String getLdapPhone()
    {
        return getString( KEY_LDAP_PHONE, "telephoneNumber" );
    }

    public String getLdapDepartment()
    {
        return getString( KEY_LDAP_DEPARTMENT, "department" );
    }

    // ---------------------------------------------------------------- integrations

    public boolean getEnableGitHubIntegration()
    {
        // Every integration switch defaults to off and is stored under its own key, independent of
        // the others.
        return getBoolean( KEY_ENABLE_GITHUB, false );
    }

    public void setEnableGitHubIntegration( Boolean enabled )
    {
        setBoolean( KEY_ENABLE_GITHUB, enabled );
    }

    public boolean getEnableGitLabIntegration()
    {
        return getBoolean( KEY_ENABLE_GITLAB, false );
    }

    public void setEnableGitLabIntegration( Boolean enabled )
    {
        setBoolean( KEY_ENABLE_GITLAB, enabled );
    }

    public boolean getEnableBitbucketIntegration()
    {
        return getBoolean( KEY_ENABLE_BITBUCKET, false );
    }

    public void setEnableBitbucketIntegration( Boolean enabled )
    {
        setBoolean( KEY_ENABLE_BITBUCKET, enabled );
    }

    public boolean getEnableAzureGitIntegration()
    {
        return getBoolean( KEY_ENABLE_AZURE_GIT, false );
    }

    public void setEnableAzureGitIntegration( Boolean enabled )
    {
        setBoolean( KEY_ENABLE_AZURE_GIT, enabled );
    }

    public boolean getEnableJiraIntegration()
    {
        return getBoolean( KEY_ENABLE_JIRA, false );
    }

    public void setEnableJiraIntegration( Boolean enabled )
    {
        setBoolean( KEY_ENABLE_JIRA, enabled );
    }

    public boolean getEnableJiraLegacyIntegration()
    {
        return getBoolean( KEY_ENABLE_JIRA_LEGACY, false );
    }

    public void setEnableJiraLegacyIntegration( Boolean enabled )
    {
        setBoolean( KEY_ENABLE_JIRA_LEGACY, enabled );
    }

    public boolean getEnableTfsIntegration()
    {
        return getBoolean( KEY_ENABLE_TFS, false );
    }

    public void setEnableTfsIntegration( Boolean enabled )
    {
        setBoolean( KEY_ENABLE_TFS, enabled );
    }

    /** Whether groups are kept in step with those of the remote systems. */
    public boolean getRemoteSystemGroupsSyncEnabled()
    {
        // Each remote-system switch defaults to off; only the logging switch has a side effect
        // when set.
        return getBoolean( KEY_REMOTE_GROUPS_SYNC, false );
    }

    public void setRemoteSystemGroupsSyncEnabled( Boolean enabled )
    {
        setBoolean( KEY_REMOTE_GROUPS_SYNC, enabled );
    }

    /** Whether the traffic with remote systems is logged. */
    public boolean getRemoteSystemLoggingEnabled()
    {
        return getBoolean( KEY_REMOTE_LOGGING, false );
    }

    public void setRemoteSystemLoggingEnabled( Boolean enabled )
    {
        setBoolean( KEY_REMOTE_LOGGING, enabled );
        // Pushes the re-read stored value, not the argument, so a null argument clears the key and
        // turns logging off through the default.
        com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient.setLogging( getRemoteSystemLoggingEnabled() );
    }

    /** Whether administrators of a remote system administer its reviews here. */
    public boolean getRemoteSystemUserAdminsEnabled()
    {
        return getBoolean( KEY_REMOTE_USER_ADMINS, false );
    }

    public void setRemoteSystemUserAdminsEnabled( Boolean enabled )
    {
        setBoolean( KEY_REMOTE_USER_ADMINS, enabled );
    }

    // ---------------------------------------------------------------- pages

    /** The company's name, "" until set. */
    public String getCompanyName()
    {
        return getString( KEY_COMPANY_NAME, "" );
    }

    public void setCompanyName( String name )
    {
        set( KEY_COMPANY_NAME, name );
    }

    public boolean getShowCompanyLogo()
    {
        return getBoolean( KEY_SHOW_COMPANY_LOGO, false );
    }

    public void setShowCompanyLogo( boolean show )
    {
        // Takes a primitive boolean, so the logo switch is always stored and cannot be cleared
        // back to unset.
        setBoolean( KEY_SHOW_COMPANY_LOGO, show );
    }

    /** The message every page shows, "" for none. */
    public String getSystemWideMessage()
    {
        return getString( KEY_SYSTEM_WIDE_MESSAGE, "" );
    }

    public void setSystemWideMessage( String message )
    {
        set( KEY_SYSTEM_WIDE_MESSAGE, message );
    }

    public boolean getShowSystemDumpToUsers()
    {
        return getBoolean( KEY_SHOW_SYSTEM_DUMP_TO_USERS, false );
    }

    public void setShowSystemDumpToUsers( Boolean show )
    {
        setBoolean( KEY_SHOW_SYSTEM_DUMP_TO_USERS, show );
    }

    /** Whether reviews collect metrics (time, lines, defect densities) and the reports show them. */
    public boolean getCollectMetrics()
    {
        // One of the few switches that default to on: a database that never stored the key
        // collects metrics.
        return getBoolean( KEY_COLLECT_METRICS, true );
    }

    public void setCollectMetrics( Boolean collect )
    {
        setBoolean( KEY_COLLECT_METRICS, collect );
    }

    public String getDefectLabelSingular()
    {
        // Defect labels fall back to the built-in words when unset or cleared with null.
        return getString( KEY_DEFECT_LABEL_SINGULAR, "Defect" );
    }

    public void setDefectLabelSingular( String label )
    {
        set( KEY_DEFECT_LABEL_SINGULAR, label );
    }

    public String getDefectsLabelPlural()
    {
        return getString( KEY_DEFECTS_LABEL_PLURAL, "Defects" );
    }

    public void setDefectsLabelPlural( String label )
    {
        set( KEY_DEFECTS_LABEL_PLURAL, label );
    }

    /** Whether pages use the compact view for users who leave the choice to the administrator. */
    public boolean useCompactView()
    {
        // Defaults to off, so pages use the regular view until an administrator turns this on.
        return getBoolean( KEY_COMPACT_VIEW, false );
    }

    public void setCompactView( Boolean compact )
    {
        setBoolean( KEY_COMPACT_VIEW, compact );
    }

    /** Seconds pages wait at least between two automatic refreshes. */
    public int getMinimumRefreshInterval()
    {
        // Defaults to 30 seconds, passed to NumberUtils.parseInteger as its default.
        return NumberUtils.parseInteger( get( KEY_MINIMUM_REFRESH_INTERVAL ), 30 );
    }

    public void setMinimumRefreshInterval( int seconds )
    {
        set( KEY_MINIMUM_REFRESH_INTERVAL, Integer.toString( seconds ) );
    }

    /** The oldest build of the desktop client the server accepts; the product's until set. */
    public int getMinimumJavaClientBuild()
    {
        // The fallback comes from Product.current, so databases that never stored a minimum follow
        // the product's value.
        return NumberUtils.parseInteger( get( KEY_MINIMUM_JAVA_CLIENT_BUILD ), Product.current.getMinimumJavaClientBuild() );
    }

    public void setMinimumJavaClientBuild( int build )
    {
        set( KEY_MINIMUM_JAVA_CLIENT_BUILD, Integer.toString( build ) );
    }

    /** Whether two groups may have the same title; if not, new groups get numbered titles. */
    public boolean getAllowDuplicateGroupNames()
    {
        // Defaults to false, so titles must differ until an administrator allows duplicates.
        return getBoolean( KEY_ALLOW_DUPLICATE_GROUP_NAMES, false );
    }

    public void setAllowDuplicateGroupNames( Boolean allow )
    {
        setBoolean( KEY_ALLOW_DUPLICATE_GROUP_NAMES, allow );
    }

    /** Whether reviews have deadlines: the edition in force supports them. */
    public boolean getDeadlinesSupported()
    {
        // Not stored: the answer comes from the edition's feature set, which is why there is no
        // setter.
        return Product.getFeatures().supportsReviewDeadlines();
    }

    /** Days from creation until new reviews are due; 0: users aren't asked for a deadline. */
    public int getReviewDeadlineDefault()
    {
        // Unset also reads as 0, so storing 0 and clearing the key have the same effect.
        return NumberUtils.parseInteger( get( KEY_REVIEW_DEADLINE_DEFAULT ), 0 );
    }

    /**
     * A null Integer clears the key, which reads back as 0.
     */
    public void setReviewDeadlineDefault( Integer days )
    {
        set( KEY_REVIEW_DEADLINE_DEFAULT, days == null ? null : days.toString() );
    }

    /** The file name patterns (see FilePatternList) of the files that may not be uploaded; "" for none. */
    public String getRestrictedFilePatterns()
    {
        // The empty default means no file is restricted until patterns are stored.
        return getString( KEY_RESTRICTED_FILE_PATTERNS, "" );
    }

    public void setRestrictedFilePatterns( String patterns )
    {
        set( KEY_RESTRICTED_FILE_PATTERNS, patterns );
    }

    /** The file name patterns (see FilePatternList) of the files shown as binary; unless set, the drawing and layered-image kinds. */
    public String getBinaryFilePatterns()
    {
        // The whole list is one stored string. Storing "" keeps the list empty, while storing null
        // brings this default back.
        return getString( KEY_BINARY_FILE_PATTERNS, "*.cdr,*.dwg,*.psd" );
    }

    public void setBinaryFilePatterns( String patterns )
    {
        set( KEY_BINARY_FILE_PATTERNS, patterns );
    }

    /** The file name patterns (see FilePatternList) of the files shown as images; unless set, the kinds browsers show. */
    public String getImageFilePatterns()
    {
        // Same storage rule as the binary patterns: "" means none, and null restores these
        // defaults.
        return getString( KEY_IMAGE_FILE_PATTERNS, "*.gif,*.jpg,*.jpeg,*.png,*.bmp" );
    }

    public void setImageFilePatterns( String patterns )
    {
        set( KEY_IMAGE_FILE_PATTERNS, patterns );
    }

    /** The file name patterns (see FilePatternList) of the files shown as text; "" for none. */
    public String getTextFilePatterns()
    {
        return getString( KEY_TEXT_FILE_PATTERNS, "" );
    }

    public void setTextFilePatterns( String patterns )
    {
        set( KEY_TEXT_FILE_PATTERNS, patterns );
    }

    // ---------------------------------------------------------------- access

    public UserAccess getShowReportsAccess()
    {
        // An unset or unknown stored value gives RESPECT_PERMS, so reports filter by access until
        // an administrator chooses otherwise.
        return getEnum( KEY_SHOW_REPORTS_ACCESS, UserAccess.class, UserAccess.RESPECT_PERMS );
    }

    public void setShowReportsAccess( UserAccess access )
    {
        setEnum( KEY_SHOW_REPORTS_ACCESS, access );
    }

    /** Who may see a new review (the administrator's default); anyone who can log in unless set. */
    public ReviewAccess getReviewAccessRestricted()
    {
        // ReviewAccess is also stored by constant name, and ANYONE applies until a value is set.
        return getEnum( KEY_REVIEW_ACCESS_RESTRICTED, ReviewAccess.class, ReviewAccess.ANYONE );
    }

    public void setReviewAccessRestricted( ReviewAccess access )
    {
        setEnum( KEY_REVIEW_ACCESS_RESTRICTED, access );
    }

    /** The key of the theme users get unless they choose another (see WebUIThemesManager); null until set. */
    public String getWebUIThemeDefaultKey()
    {
        // Returned raw with no default; callers decide what to do with null.
        return get( KEY_WEB_UI_THEME_DEFAULT );
    }

    public void setWebUIThemeDefaultKey( String key )
    {
        set( KEY_WEB_UI_THEME_DEFAULT, key );
    }

    /** The web UI themes administrators changed or made, in the form of webui-themes.properties; null when none. */
    public String getWebUIThemes()
    {
        // The key is a string literal here, so getter and setter must keep spelling it the same
        // way.
        return get( "webUIThemes" );
    }

    public void setWebUIThemes( String themes )
    {
        set( "webUIThemes", themes );
    }

    /** A setting of the full-text search of reviews (the web client's search settings, by name); null when not set. */
    public String getSearchSetting( String name )
    {
        // Each search setting gets its own key under the prefix; for example, name "x" is stored
        // as "search.x".
        return get( "search." + name );
    }

    public void setSearchSetting( String name, String value )
    {
        set( "search." + name, value );
    }

    public SubscriptionsAccess getSubscriptionsAccess()
    {
        // Defaults to USER, so every user may edit subscriptions until an administrator restricts
        // it.
        return getEnum( KEY_SUBSCRIPTIONS_ACCESS, SubscriptionsAccess.class, SubscriptionsAccess.USER );
    }

    public void setSubscriptionsAccess( SubscriptionsAccess access )
    {
        setEnum( KEY_SUBSCRIPTIONS_ACCESS, access );
    }

    public SubscriptionsMode getSubscriptionsMode()
    {
        return getEnum( KEY_SUBSCRIPTIONS_MODE, SubscriptionsMode.class, SubscriptionsMode.MANDATORY );
    }

    public void setSubscriptionsMode( SubscriptionsMode mode )
    {
        setEnum( KEY_SUBSCRIPTIONS_MODE, mode );
    }

    // ---------------------------------------------------------------- electronic signatures

    public ESigEnableStatus getESignatureEnableStatus()
    {
        // Defaults to NO, so signatures stay off until an administrator chooses a mode.
        return getEnum( KEY_ESIG_ENABLE_STATUS, ESigEnableStatus.class, ESigEnableStatus.NO );
    }

    public void setESignatureEnableStatus( ESigEnableStatus status )
    {
        setEnum( KEY_ESIG_ENABLE_STATUS, status );
    }

    /** Whether any electronic signatures are asked for. */
    public boolean getEnableESigs()
    {
        // GLOBAL and TEMPLATE both count as on; only NO turns signatures off.
        return getESignatureEnableStatus() != ESigEnableStatus.NO;
    }

    /** The roles that sign reviews when signatures are global; none until set. */
    public Set<ESigRole> getESigRoles()
    {
        final Set<ESigRole> roles = EnumSet.noneOf( ESigRole.class );
        // Splitting "" yields one empty name that matches no role, so an unset key gives an empty
        // set. Unknown names are skipped, and repeated names collapse into one entry.
        for ( String name : getString( KEY_ESIG_ROLES, "" ).split( "," ) )
            for ( ESigRole role : ESigRole.values() )
                if ( role.name().equals( name ) )
                    roles.add( role );
        // An EnumSet iterates in declaration order, whatever order the names were stored in.
        return roles;
    }

    public void setESigRoles( Set<ESigRole> roles )
    {
        final StringBuilder names = new StringBuilder();
        // Names are joined by commas in the given set's iteration order; for example, {MODERATOR,
        // REVIEWER} gives "MODERATOR,REVIEWER". An empty set stores "", which reads back as no
        // roles rather than clearing the key.
        for ( ESigRole role : roles )
            names.append( names.length() == 0 ? "" : "," ).append( role.name() );
        set( KEY_ESIG_ROLES, names.toString() );
    }

    // ---------------------------------------------------------------- settings of the admin pages

    /** Words that custom labels may not take (lower case): they name the server's own things. */
    public static final Set<String> COLLAB_KEYWORDS = java.util.Collections.unmodifiableSet( new java.util.HashSet<String>(
        java.util.Arrays.asList( "review", "reviews", "defect", "defects", "group", "groups", "comment", "comments",
            "user", "users", "file", "files", "checklist", "checklists", "role", "roles", "template", "templates",
            "participant", "participants", "author", "authors", "reviewer", "reviewers", "moderator", "moderators",
            "observer", "observers" ) ) );

    /** Who may hide files of a review. */
    public enum HideFilesAllowedRole implements IDropDownItem
    {
        /**
         * Stored by constant name under hideFilesAllowedRole; getHideFilesAllowedRole falls back
         * to AUTHORS.
         */
        ADMINS( "Administrators only" ),
        CREATOR( "Review creator and administrators" ),
        AUTHORS( "Authors, review creator and administrators" ),
        PARTICIPANTS( "All participants" );

        private final String displayName;

        HideFilesAllowedRole( String displayName )
        {
            this.displayName = displayName;
        }

        /** The constant of that name, null if there is none. */
        public static HideFilesAllowedRole getByString( String name )
        {
            // Exact, case-sensitive name match; an unknown name or null gives null, which the
            // caller must handle.
            for ( HideFilesAllowedRole role : values() )
                if ( role.name().equals( name ) )
                    return role;
            return null;
        }

        @Override
        public String getValue()
        {
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /** In which phases of a review files may be hidden. */
    public enum HideFilesAllowedPhase implements IDropDownItem
    {
        PLANNING( "Planning only" ),
        BEFORE_COMPLETED( "Any phase before the review is completed" ),
        ANY( "Any phase" );

        private final String displayName;

        HideFilesAllowedPhase( String displayName )
        {
            this.displayName = displayName;
        }

        /** The constant of that name, null if there is none. */
        public static HideFilesAllowedPhase getByString( String name )
        {
            // Same lookup as HideFilesAllowedRole.getByString: an exact name match, else null.
            for ( HideFilesAllowedPhase phase : values() )
                if ( phase.name().equals( name ) )
                    return phase;
            return null;
        }

        @Override
        public String getValue()
        {
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /** Who may archive a review to a zip file. */
    public enum ReviewArchiveAccess implements IDropDownItem
    {
        /**
         * Stored by constant name under reviewArchiveAccess; ANYONE applies until a value is set.
         */
        ANYONE( "Anyone who can access the review" ),
        PARTICIPANTS( "Review participants and administrators" ),
        ADMINS( "Administrators only" );

        private final String displayName;

        ReviewArchiveAccess( String displayName )
        {
            this.displayName = displayName;
        }

        @Override
        public String getValue()
        {
            return name();
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return null;
        }
    }

    /** The review roles that users may subscribe in (the author's role is always allowed). */
    public static final class SubscriptionRolePermissions
    {
        /**
         * Fixed at construction; a later settings change needs a new call to
         * getSubscriptionRolePermissions.
         */
        private final boolean moderator;
        private final boolean reviewer;
        private final boolean observer;

        public SubscriptionRolePermissions( boolean moderator, boolean reviewer, boolean observer )
        {
            this.moderator = moderator;
            this.reviewer = reviewer;
            this.observer = observer;
        }

        public boolean isAllowedToSubscribeAsModerator()
        {
            return moderator;
        }

        public boolean isAllowedToSubscribeAsReviewer()
        {
            return reviewer;
        }

        public boolean isAllowedToSubscribeAsObserver()
        {
            return observer;
        }
    }

    private String[] getLines( String key )
    {
        // Splitting the stored text into lines is left to Strings.breakIntoLines.
        return Strings.breakIntoLines( get( key ) );
    }

    /**
     * Joins the lines with "\n"; for example, {"a", "b"} is stored as "a\nb". A null array clears
     * the key.
     */
    private void setLines( String key, String[] lines )
    {
        set( key, lines == null ? null : String.join( "\n", lines ) );
    }

    private int getInt( String key, int defaultValue )
    {
        // Parsing and the fallback to the given default are left to NumberUtils.parseInteger.
        return NumberUtils.parseInteger( get( key ), defaultValue );
    }

    private void setInt( String key, int value )
    {
        set( key, Integer.toString( value ) );
    }

    private double getDouble( String key, double defaultValue )
    {
        return NumberUtils.parseDouble( get( key ), defaultValue );
    }

    /**
     * Stored as Double.toString output; for example, 50.0 is stored as "50.0" and parsed back
     * through NumberUtils.parseDouble.
     */
    private void setDouble( String key, double value )
    {
        set( key, Double.toString( value ) );
    }

    /** Whether every user may create reviews; if not, only members of a group other than All Users. */
    public boolean getAllowCreateReviews()
    {
        // From here on most keys are string literals rather than constants, so each getter and its
        // setter must spell the key identically.
        return getBoolean( "allowCreateReviews", true );
    }

    public void setAllowCreateReviews( Boolean allow )
    {
        setBoolean( "allowCreateReviews", allow );
    }

    public boolean getAllowDeleteReviews()
    {
        return getBoolean( "allowDeleteReviews", false );
    }

    public void setAllowDeleteReviews( Boolean allow )
    {
        setBoolean( "allowDeleteReviews", allow );
    }

    /** Whether only administrators may edit users' display names (the admin page's "Administrator only"); false: everyone. */
    public boolean getAllowEditDisplayNames()
    {
        return getBoolean( "allowEditDisplayNames", false );
    }

    public void setAllowEditDisplayNames( Boolean allow )
    {
        setBoolean( "allowEditDisplayNames", allow );
    }

    public boolean getAllowEditReviewDetailsAfterComplete()
    {
        return getBoolean( "allowEditReviewDetailsAfterComplete", false );
    }

    public void setAllowEditReviewDetailsAfterComplete( Boolean allow )
    {
        setBoolean( "allowEditReviewDetailsAfterComplete", allow );
    }

    public boolean getAllowMarkAllRead()
    {
        return getBoolean( "allowMarkAllRead", false );
    }

    public void setAllowMarkAllRead( Boolean allow )
    {
        setBoolean( "allowMarkAllRead", allow );
    }

    public boolean getAllowMovingComments()
    {
        return getBoolean( "allowMovingComments", false );
    }

    public void setAllowMovingComments( Boolean allow )
    {
        setBoolean( "allowMovingComments", allow );
    }

    public boolean getAllowParticipantRejectReviews()
    {
        return getBoolean( "allowParticipantRejectReviews", false );
    }

    public void setAllowParticipantRejectReviews( Boolean allow )
    {
        setBoolean( "allowParticipantRejectReviews", allow );
    }

    /** Whether a comment re-opens a completed review. */
    public boolean getAllowReopenReviews()
    {
        return getBoolean( "allowReopenReviews", true );
    }

    public void setAllowReopenReviews( Boolean allow )
    {
        setBoolean( "allowReopenReviews", allow );
    }

    /** Whether the system administrator account may take part in reviews. */
    public boolean getAllowSysadminReviews()
    {
        return getBoolean( "allowSysadminReviews", false );
    }

    public void setAllowSysadminReviews( Boolean allow )
    {
        setBoolean( "allowSysadminReviews", allow );
    }

    public boolean getAllowToArchiveReviewInAnyPhase()
    {
        return getBoolean( "allowToArchiveReviewInAnyPhase", false );
    }

    public void setAllowToArchiveReviewInAnyPhase( Boolean allow )
    {
        setBoolean( "allowToArchiveReviewInAnyPhase", allow );
    }

    /** The URL that creates a bug, "" for none; its BUGSUBJECT stands for the bug's subject. */
    public String getBugCreateUrlTemplate()
    {
        // Stored under bugCreateUrl, the same key setBugCreateUrl writes.
        return getString( "bugCreateUrl", "" );
    }

    /** The URL that creates a bug with the subject put in for BUGSUBJECT; the bare template for a null subject. */
    public String getBugCreateUrl( String subject )
    {
        final String template = getBugCreateUrlTemplate();
        // A null subject leaves the BUGSUBJECT marker in the returned text.
        if ( subject == null )
            return template;
        try
        {
            // URLEncoder applies form encoding, so the subject "null pointer" becomes
            // "null+pointer". Every BUGSUBJECT in the template is replaced, not just the first.
            return template.replace( "BUGSUBJECT", java.net.URLEncoder.encode( subject, "UTF-8" ) );
        }
        catch ( java.io.UnsupportedEncodingException e )
        {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException( e );
        }
    }

    public void setBugCreateUrl( String url )
    {
        set( "bugCreateUrl", url );
    }

    /** Where users download the clients, "" until set. */
    public String getClientInstallerLink()
    {
        return getString( "clientInstallerLink", "" );
    }

    public void setClientInstallerLink( String link )
    {
        set( "clientInstallerLink", link );
    }

    public boolean getCreateReviewCommitActionItem()
    {
        return getBoolean( "createReviewCommitActionItem", false );
    }

    public void setCreateReviewCommitActionItem( Boolean create )
    {
        setBoolean( "createReviewCommitActionItem", create );
    }

    /** Hours without progress after which a reviewer is told the review stalls; 0: never. */
    public int getStalledInspectionHours()
    {
        // The stalled-review settings are three separate keys with their own defaults; none is
        // checked against the others here.
        return getInt( "stalledInspectionHours", 48 );
    }

    public void setStalledInspectionHours( int hours )
    {
        setInt( "stalledInspectionHours", hours );
    }

    public int getStalledInspectionRepeatHours()
    {
        return getInt( "stalledInspectionRepeatHours", 24 );
    }

    public void setStalledInspectionRepeatHours( int hours )
    {
        setInt( "stalledInspectionRepeatHours", hours );
    }

    /** Minutes between two checks for stalled reviews. */
    public int getStalledInspectionCheckInterval()
    {
        return getInt( "stalledInspectionCheckInterval", 60 );
    }

    public void setStalledInspectionCheckInterval( int minutes )
    {
        setInt( "stalledInspectionCheckInterval", minutes );
    }

    /** Hours before its deadline at which a review's participants are told; 0: never. */
    public int getDeadlineInspectionHours()
    {
        // The deadline settings follow the same pattern as the stalled-review ones: three
        // independent integer keys.
        return getInt( "deadlineInspectionHours", 24 );
    }

    public void setDeadlineInspectionHours( int hours )
    {
        setInt( "deadlineInspectionHours", hours );
    }

    public int getDeadlineInspectionRepeatHours()
    {
        return getInt( "deadlineInspectionRepeatHours", 24 );
    }

    public void setDeadlineInspectionRepeatHours( int hours )
    {
        setInt( "deadlineInspectionRepeatHours", hours );
    }

    /** Minutes between two checks for reviews near their deadline. */
    public int getDeadlineInspectionCheckInterval()
    {
        return getInt( "deadlineInspectionCheckInterval", 60 );
    }

    public void setDeadlineInspectionCheckInterval( int minutes )
    {
        setInt( "deadlineInspectionCheckInterval", minutes );
    }

    /** Spaces per tab in shown source code. */
    public int getDefaultTabWidth()
    {
        // Stored as text and parsed with NumberUtils.parseInteger; this class does not check the
        // range.
        return getInt( "defaultTabWidth", 4 );
    }

    public void setDefaultTabWidth( int width )
    {
        setInt( "defaultTabWidth", width );
    }

    /** The fewest letters of an abbreviated user name. */
    public int getMinimumAbbreviationLength()
    {
        return getInt( "minimumAbbreviationLength", 2 );
    }

    public void setMinimumAbbreviationLength( int length )
    {
        setInt( "minimumAbbreviationLength", length );
    }

    /** The character sets users may choose in the diff viewer. */
    public String[] getDiffCharsets()
    {
        final String[] charsets = getLines( "diffCharsets" );
        // An unset key gives three common character sets. A stored value, even an empty one, is
        // returned as its lines instead.
        return get( "diffCharsets" ) == null ? new String[] { "UTF-8", "ISO-8859-1", "windows-1252" } : charsets;
    }

    public void setDiffCharsets( String[] charsets )
    {
        setLines( "diffCharsets", charsets );
    }

    public String getESigsSignPrompt()
    {
        // Both prompts fall back to fixed English sentences until an administrator stores other
        // text.
        return getString( "eSigsSignPrompt", "By signing, I approve this review." );
    }

    public void setESigsSignPrompt( String prompt )
    {
        set( "eSigsSignPrompt", prompt );
    }

    public String getESigsDeclinePrompt()
    {
        return getString( "eSigsDeclinePrompt", "By declining, I do not approve this review." );
    }

    public void setESigsDeclinePrompt( String prompt )
    {
        set( "eSigsDeclinePrompt", prompt );
    }

    /**
     * Writes the same key in the same format as setESigRoles; the two setter names change one
     * setting.
     */
    public void setESigsRoles( Set<ESigRole> roles )
    {
        setESigRoles( roles );
    }

    /** Whether users may invite others to reviews by e-mail address (see getEmailInviteRegex). */
    public boolean getEmailInviteEnabled()
    {
        return getBoolean( "emailInviteEnabled", false );
    }

    /**
     * Stored under emailInviteEnabled, the key getEmailInviteEnabled reads.
     */
    public void setIsEmailInviteEnabled( Boolean enabled )
    {
        setBoolean( "emailInviteEnabled", enabled );
    }

    /** The pattern the invited addresses must match. */
    public String getEmailInviteRegex()
    {
        // The default ".*" matches any address, so enabling invites without a pattern restricts
        // nothing.
        return getString( "emailInviteRegex", ".*" );
    }

    public void setEmailInviteRegex( String regex )
    {
        set( "emailInviteRegex", regex );
    }

    public boolean getEnableEditableComments()
    {
        return getBoolean( "enableEditableComments", true );
    }

    public void setEnableEditableComments( Boolean enable )
    {
        setBoolean( "enableEditableComments", enable );
    }

    public boolean getEnableMarkdownComments()
    {
        return getBoolean( "enableMarkdownComments", false );
    }

    public void setEnableMarkdownComments( Boolean enable )
    {
        setBoolean( "enableMarkdownComments", enable );
    }

    /** Whether users are warned when a document was converted without some of its fonts. */
    public boolean getEnableMissedFontWarnings()
    {
        return getBoolean( "enableMissedFontWarnings", false );
    }

    public void setEnableMissedFontWarnings( Boolean enable )
    {
        setBoolean( "enableMissedFontWarnings", enable );
    }

    public boolean getEnableUserFileActivityLog()
    {
        return getBoolean( "enableUserFileActivityLog", false );
    }

    public void setEnableUserFileActivityLog( Boolean enable )
    {
        setBoolean( "enableUserFileActivityLog", enable );
    }

    /** The extra links of the home page, one "Title - link" each. */
    public String[] getExtraDashboardLinks()
    {
        // Returned straight from getLines with no default of its own.
        return getLines( "extraDashboardLinks" );
    }

    public void setExtraDashboardLinks( String[] links )
    {
        setLines( "extraDashboardLinks", links );
    }

    /**
     * The columns the user shows in the home page's action item table: ActionItemColumn titles and
     * "cf_" with a custom field's title; null until the user chooses.
     */
    public String[] getUserDashboardColumns( int userId )
    {
        // Uses a key per user; for example, user 12 uses "dashboardColumns.12". Checking for the
        // key first keeps an unset choice null, rather than whatever getLines returns for null.
        return get( "dashboardColumns." + userId ) == null ? null : getLines( "dashboardColumns." + userId );
    }

    public void setUserDashboardColumns( int userId, String[] columns )
    {
        // A null array removes the user's choice, so the getter returns null again.
        setLines( "dashboardColumns." + userId, columns );
    }

    /** Whether only a defect's creator and administrators may mark it fixed. */
    public boolean getFixDefectRestricted()
    {
        return getBoolean( "fixDefectRestricted", false );
    }

    public void setFixDefectRestricted( Boolean restricted )
    {
        setBoolean( "fixDefectRestricted", restricted );
    }

    /** Whether the home page also shows the fun facts the server works out itself. */
    public boolean getFunFactsAutoEnabled()
    {
        return getBoolean( "funFactsAutoEnabled", true );
    }

    public void setFunFactsAutoEnabled( Boolean enabled )
    {
        setBoolean( "funFactsAutoEnabled", enabled );
    }

    /**
     * Writes the same key that getGroupCreationFilter reads in the LDAP section above.
     */
    public void setGroupCreationFilter( String filter )
    {
        set( KEY_LDAP_GROUP_CREATION_FILTER, filter );
    }

    public String getGroupLabelSingular()
    {
        // The group labels fall back to the built-in words, like the defect labels.
        return getString( "groupLabelSingular", "Group" );
    }

    public void setGroupLabelSingular( String label )
    {
        set( "groupLabelSingular", label );
    }

    public String getGroupsLabelPlural()
    {
        return getString( "groupsLabelPlural", "Groups" );
    }

    public void setGroupsLabelPlural( String label )
    {
        set( "groupsLabelPlural", label );
    }

    public HideFilesAllowedRole getHideFilesAllowedRole()
    {
        return getEnum( "hideFilesAllowedRole", HideFilesAllowedRole.class, HideFilesAllowedRole.AUTHORS );
    }

    public void setHideFilesAllowedRole( HideFilesAllowedRole role )
    {
        setEnum( "hideFilesAllowedRole", role );
    }

    public HideFilesAllowedPhase getHideFilesAllowedPhase()
    {
        // Stored by constant name; BEFORE_COMPLETED applies until a value is set.
        return getEnum( "hideFilesAllowedPhase", HideFilesAllowedPhase.class, HideFilesAllowedPhase.BEFORE_COMPLETED );
    }

    public void setHideFilesAllowedPhase( HideFilesAllowedPhase phase )
    {
        setEnum( "hideFilesAllowedPhase", phase );
    }

    /** Whether a hidden file stays hidden when a new version of it is added; false: it is shown again. */
    public boolean getHidedFilesChangesPolicy()
    {
        return getBoolean( "hidedFilesChangesPolicy", false );
    }

    public void setHidedFilesChangesPolicy( Boolean keepHidden )
    {
        setBoolean( "hidedFilesChangesPolicy", keepHidden );
    }

    /**
     * The LDAP attribute setters store the name as given; null clears it, and the getter's default
     * attribute applies again.
     */
    public void setLdapDisplayName( String attribute )
    {
        set( KEY_LDAP_DISPLAY_NAME, attribute );
    }

    public void setLdapEmail( String attribute )
    {
        set( KEY_LDAP_EMAIL, attribute );
    }

    public void setLdapFirstName( String attribute )
    {
        set( KEY_LDAP_FIRST_NAME, attribute );
    }

    public void setLdapLastName( String attribute )
    {
        set( KEY_LDAP_LAST_NAME, attribute );
    }

    public void setLdapPhone( String attribute )
    {
        set( KEY_LDAP_PHONE, attribute );
    }

    public void setLdapDepartment( String attribute )
    {
        set( KEY_LDAP_DEPARTMENT, attribute );
    }

    /** Whether reviews made from pull requests go on from Planning to the next phase at once. */
    public boolean getMovePullRequestReviewToInspection()
    {
        return getBoolean( "movePullRequestReviewToInspection", false );
    }

    public void setMovePullRequestReviewToInspection( Boolean move )
    {
        setBoolean( "movePullRequestReviewToInspection", move );
    }

    @Override
    public String getNotificationEmailList()
    {
        // The empty default is what IReviewSettings callers get while the key is unset.
        return getString( "notificationEmailList", "" );
    }

    public void setNotificationEmailList( String addresses )
    {
        set( "notificationEmailList", addresses );
    }

    @Override
    public boolean getSendEmailFromUser()
    {
        // Defaults to false and is also read through IReviewSettings.
        return getBoolean( "sendEmailFromUser", false );
    }

    public void setSendEmailFromUser( Boolean fromUser )
    {
        setBoolean( "sendEmailFromUser", fromUser );
    }

    /** Whether iCal invitations name the user who caused them as organizer. */
    public boolean getUseCalOrganizer()
    {
        return getBoolean( "useCalOrganizer", false );
    }

    public void setUseCalOrganizer( Boolean use )
    {
        setBoolean( "useCalOrganizer", use );
    }

    public ReviewArchiveAccess getReviewArchiveAccessRestricted()
    {
        // Stored under reviewArchiveAccess; an unset or unknown name gives ANYONE.
        return getEnum( "reviewArchiveAccess", ReviewArchiveAccess.class, ReviewArchiveAccess.ANYONE );
    }

    public void setReviewArchiveAccessRestricted( ReviewArchiveAccess access )
    {
        setEnum( "reviewArchiveAccess", access );
    }

    public String getReviewRejectReasonDescription()
    {
        return getString( "reviewRejectReasonDescription", "" );
    }

    public void setReviewRejectReasonDescription( String description )
    {
        set( "reviewRejectReasonDescription", description );
    }

    /** The reasons users may pick when they reject a review, one a line. */
    public String getReviewRejectReasons()
    {
        // Joins the stored lines back with "\n", so the result is one string even though the
        // setter takes an array.
        return String.join( "\n", getLines( "reviewRejectReasons" ) );
    }

    public void setReviewRejectReasons( String[] reasons )
    {
        setLines( "reviewRejectReasons", reasons );
    }

    /** Whether new reviews let only their creator, authors and administrators add or remove files. */
    public boolean getReviewUploadRestricted()
    {
        return getBoolean( "reviewUploadRestricted", false );
    }

    public void setReviewUploadRestricted( Boolean restricted )
    {
        setBoolean( "reviewUploadRestricted", restricted );
    }

    public int getSavingsReportPeoplePerReview()
    {
        // Savings-report inputs: counts are stored with setInt and costs and hours with setDouble,
        // each parsed back with its own default.
        return getInt( "savingsReportPeoplePerReview", 3 );
    }

    public void setSavingsReportPeoplePerReview( int people )
    {
        setInt( "savingsReportPeoplePerReview", people );
    }

    public int getSavingsReportDefectsFoundPerReview()
    {
        return getInt( "savingsReportDefectsFoundPerReview", 3 );
    }

    public void setSavingsReportDefectsFoundPerReview( int defects )
    {
        setInt( "savingsReportDefectsFoundPerReview", defects );
    }

    public double getSavingsreportHoursSpentPerReviewPerPerson()
    {
        // The getter's name differs in letter case from its setter's, but both use the key
        // savingsReportHoursSpentPerReviewPerPerson.
        return getDouble( "savingsReportHoursSpentPerReviewPerPerson", 1.0 );
    }

    public void setSavingsReportHoursSpentPerReviewPerPerson( double hours )
    {
        setDouble( "savingsReportHoursSpentPerReviewPerPerson", hours );
    }

    public double getSavingsReportHourlyLaborCost()
    {
        return getDouble( "savingsReportHourlyLaborCost", 50.0 );
    }

    public void setSavingsReportHourlyLaborCost( double cost )
    {
        setDouble( "savingsReportHourlyLaborCost", cost );
    }

    public int getSavingsReportReviewsPerMonth()
    {
        return getInt( "savingsReportReviewsPerMonth", 40 );
    }

    public void setSavingsReportReviewsPerMonth( int reviews )
    {
        setInt( "savingsReportReviewsPerMonth", reviews );
    }

    public double getSavingsReportDevDefectCost()
    {
        return getDouble( "savingsReportDevDefectCost", 100.0 );
    }

    public void setSavingsReportDevDefectCost( double cost )
    {
        setDouble( "savingsReportDevDefectCost", cost );
    }

    public double getSavingsReportQADefectCost()
    {
        return getDouble( "savingsReportQADefectCost", 1000.0 );
    }

    public void setSavingsReportQADefectCost( double cost )
    {
        setDouble( "savingsReportQADefectCost", cost );
    }

    public double getSavingsReportCustomerDefectCost()
    {
        return getDouble( "savingsReportCustomerDefectCost", 10000.0 );
    }

    public void setSavingsReportCustomerDefectCost( double cost )
    {
        setDouble( "savingsReportCustomerDefectCost", cost );
    }

    /** Percent more defects found with reviews here than without. */
    public int getSavingsReportDefectDiscoveryRateIncrease()
    {
        // Stored as a whole-number percent; for example, 20 means twenty percent.
        return getInt( "savingsReportDefectDiscoveryRateIncrease", 20 );
    }

    public void setSavingsReportDefectDiscoveryRateIncrease( int percent )
    {
        setInt( "savingsReportDefectDiscoveryRateIncrease", percent );
    }

    /** Whether anonymous usage statistics are collected (read at server start). */
    public boolean getSendingUsageStatistics()
    {
        return getBoolean( "sendingUsageStatistics", false );
    }

    public void setSendingUsageStatistics( Boolean sending )
    {
        setBoolean( "sendingUsageStatistics", sending );
    }

    /** Whether users see who else is logged in. */
    public boolean getShowActiveUsers()
    {
        // One of the switches that default to on.
        return getBoolean( "showActiveUsers", true );
    }

    public void setShowActiveUsers( Boolean show )
    {
        setBoolean( "showActiveUsers", show );
    }

    public boolean getShowCompanyLoginLogo()
    {
        // Takes the same primitive-boolean form as the other logo switch, so the setter always
        // stores a value.
        return getBoolean( "showCompanyLoginLogo", false );
    }

    public void setShowCompanyLoginLogo( boolean show )
    {
        setBoolean( "showCompanyLoginLogo", show );
    }

    /** Whether the login page offers the form that creates a new user. */
    public boolean getShowCreateUserOnFrontPage()
    {
        return getBoolean( "showCreateUserOnFrontPage", false );
    }

    public void setShowCreateUserOnFrontPage( Boolean show )
    {
        setBoolean( "showCreateUserOnFrontPage", show );
    }

    public boolean getShowWebDebugToUsers()
    {
        return getBoolean( "showWebDebugToUsers", false );
    }

    public void setShowWebDebugToUsers( Boolean show )
    {
        setBoolean( "showWebDebugToUsers", show );
    }

    /** Whether a user who gets no licence seat sees who holds the seats. */
    public boolean isShowUsageLicenseListWhenAccessDenied()
    {
        return getBoolean( "showUsageLicenseListWhenAccessDenied", false );
    }

    public void setShowUsageLicenseListWhenAccessDenied( Boolean show )
    {
        setBoolean( "showUsageLicenseListWhenAccessDenied", show );
    }

    /** The text above the user name on the login page, "" for none. */
    public String getUserLoginPromptText()
    {
        // The empty default stands for no prompt text.
        return getString( "userLoginPromptText", "" );
    }

    public void setUserLoginPromptText( String text )
    {
        set( "userLoginPromptText", text );
    }

    /** The JSON of the Crowd sign-on configuration (see CrowdConfig), null until one is saved. */
    public String getSsoCrowdConfig()
    {
        // Raw JSON text; parsing belongs to the caller, and null means no configuration was saved.
        return get( "ssoCrowdConfig" );
    }

    public void setSsoCrowdConfig( String json )
    {
        set( "ssoCrowdConfig", json );
    }

    /** The JSON of the SAML sign-on configuration (see SamlConfig), null until one is saved. */
    public String getSsoSamlConfig()
    {
        return get( "ssoSamlConfig" );
    }

    public void setSsoSamlConfig( String json )
    {
        set( "ssoSamlConfig", json );
    }

    public SubscriptionRolePermissions getSubscriptionRolePermissions()
    {
        // Each role defaults to allowed; the three keys are read separately and combined into one
        // fixed object.
        return new SubscriptionRolePermissions( getBoolean( "subscribeAsModerator", true ),
            getBoolean( "subscribeAsReviewer", true ), getBoolean( "subscribeAsObserver", true ) );
    }

    public void setSubscriptionRolePermissions( Boolean moderator, Boolean reviewer, Boolean observer )
    {
        // Three separate writes; a null argument clears that role's key, which then reads back as
        // allowed.
        setBoolean( "subscribeAsModerator", moderator );
        setBoolean( "subscribeAsReviewer", reviewer );
        setBoolean( "subscribeAsObserver", observer );
    }

    /** Puts the saved triggers (see CollabTrigger) in force; the server does so at start and after they change. */
    public static void createTriggers( Engine engine )
    {
        // Static so it can run with just an engine; onServerStart calls it after recording the
        // start time.
        com.welvitro.ccollab.datamodel.triggers.TriggerFactory.load( engine );
    }

    /** The access restrictions a single review may be given (besides the default for new reviews): those the edition supports. */
    public Set<ReviewAccess> getAllowedReviewSpecificAccess()
    {
        // Not stored: the set comes from the product edition.
        return Product.getSupportedReviewAccessSet();
    }

    // ---------------------------------------------------------------- document conversion

    private static final String KEY_PAGE_CONVERTER_FRAMEWORK = "page-converter-framework";

    /** The library that renders document pages; ASPOSE unless an administrator chose otherwise. */
    public PageConverterFramework getPageConverterFramework()
    {
        return getEnum( KEY_PAGE_CONVERTER_FRAMEWORK, PageConverterFramework.class, PageConverterFramework.ASPOSE );
    }
    /**
     * The data model version of the engine's database (DatabaseEngineImplementation.DATA_MODEL_VERSION
     * once the database is brought up to date), 0 before its tables are made.
     */
    public static int getDataVersion( Engine engine )
    {
        try
        {
            // Read from the engine's implementation, not from the values map.
            return engine.getImplData().getDataVersion();
        }
        catch ( java.sql.SQLException e )
        {
            throw new DataModelException( "Could not read the data model version: " + e.getMessage(), e );
        }
    }

    /**
     * Whether participants in the role sign completed reviews: never while signatures are off;
     * when they are global, if the role's kind (its id modulo 4) is one of the signing roles; when
     * they are template based, if the role requires an electronic signature.
     */
    public static boolean isRequiredToSign( Engine engine, Role role )
    {
        // Reads the settings through the engine rather than an instance, so it reflects that
        // engine's map.
        final SystemGlobals globals = engine.getSystemGlobals();
        switch ( globals.getESignatureEnableStatus() )
        {
            case GLOBAL:
                // For example, with REVIEWER (3) among the signing roles, a role with id 7 matches
                // because 7 % 4 == 3. A role without an id never matches.
                for ( ESigRole signing : globals.getESigRoles() )
                    if ( role.getId() != null && role.getId() % 4 == signing.getRoleId() )
                        return true;
                return false;
            case TEMPLATE:
                // Template-based signatures depend only on the role's own flag; the ESigRole set
                // is not consulted.
                return role.isRequiredElectronicSignature();
            default:
                // NO, the only other constant, means nobody signs.
                return false;
        }
    }

    /**
     * The key constant sits next to its getter; this class has no setter for it.
     */
    private static final String KEY_SIMULINK_ENABLED = "simulinkEnabled";

    /**
     * Whether reviews take block diagram models exported as web views (zip archives uploaded as
     * Simulink content, see VersionContentUploadServlet); off unless an administrator turned it on.
     */
    public boolean isSimulinkEnabled()
    {
        return getBoolean( KEY_SIMULINK_ENABLED, false );
    }
}
