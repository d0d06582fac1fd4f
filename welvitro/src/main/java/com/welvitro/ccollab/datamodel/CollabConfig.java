/*
 * One shared instance holds the deployment settings in volatile fields, so values set while
 * context parameters are read are seen by other threads without locking. Setters store the raw
 * values. The authentication, administrator and admin-role getters normalize the values when read,
 * and the other getters return them as set.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The settings of the web application's deployment (its context parameters): how users
 * authenticate, the administrator and the roles, and where the database is.
 */
public class CollabConfig
{
    /**
     * Settings are read and written through this one instance.
     */
    public static final CollabConfig instance = new CollabConfig();

    /**
     * Starts true, so the server's own authentication applies until a parameter turns it off.
     */
    private volatile boolean collaboratorAuthentication = true;
    private volatile String systemAdministrator;
    private volatile String adminRoles;
    private volatile String userRoles;
    private volatile String databaseMigrationPath;
    private volatile String databaseCatalogName;
    private volatile String p4ProtectsScript;

    /** True when the server's own user table authenticates users; false for the container's realm (e.g. LDAP). */
    public boolean isCollaboratorAuthentication()
    {
        return collaboratorAuthentication;
    }

    /** The context parameter's value: anything but "false" (or none) keeps the server's own authentication. */
    public void setCollaboratorAuthentication( String collaboratorAuthentication )
    {
        // Examples: " FALSE " gives false; "no" and null both give true.
        this.collaboratorAuthentication = collaboratorAuthentication == null || !"false".equalsIgnoreCase( collaboratorAuthentication.trim() );
    }

    /** The login of the system administrator, the account the data model starts with; "admin" unless configured. */
    public String getSystemAdministrator()
    {
        // The volatile field is read once into a local, so the check and the trim see the same
        // value even if another thread sets it in between.
        final String login = systemAdministrator;
        // Examples: "  " gives "admin"; " root " gives "root".
        return login == null || login.trim().isEmpty() ? "admin" : login.trim();
    }

    public void setSystemAdministrator( String systemAdministrator )
    {
        this.systemAdministrator = systemAdministrator;
    }

    /** The realm roles whose members are administrators, comma-separated. */
    public void setAdminRoles( String adminRoles )
    {
        this.adminRoles = adminRoles;
    }

    /** The admin roles, trimmed, empty ones left out. */
    public String[] getAdminRolesArray()
    {
        // When unset, the result is an empty array, never null.
        if ( adminRoles == null )
            return new String[ 0 ];
        final java.util.List<String> roles = new java.util.ArrayList<String>();
        // Example: "admins, ,ops" gives the array admins, ops.
        for ( String role : adminRoles.split( "," ) )
            if ( !role.trim().isEmpty() )
                roles.add( role.trim() );
        return roles.toArray( new String[ roles.size() ] );
    }

    public void setUserRoles( String userRoles )
    {
        this.userRoles = userRoles;
    }

    public String getDatabaseMigrationPath()
    {
        return databaseMigrationPath;
    }

    public void setDatabaseMigrationPath( String databaseMigrationPath )
    {
        this.databaseMigrationPath = databaseMigrationPath;
    }

    public String getDatabaseCatalogName()
    {
        return databaseCatalogName;
    }

    public void setDatabaseCatalogName( String databaseCatalogName )
    {
        this.databaseCatalogName = databaseCatalogName;
    }

    public void setP4ProtectsScript( String p4ProtectsScript )
    {
        this.p4ProtectsScript = p4ProtectsScript;
    }
}
