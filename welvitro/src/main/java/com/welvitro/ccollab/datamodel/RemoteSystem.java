/*
 * Wraps one remotesystem row for the rest of the engine. All state lives in a RemoteSystemData
 * object that the getters and setters read and change in memory; nothing reaches the database
 * until the engine calls write. The stored token picks the JSON settings class, so getJsonConfig
 * reads the config text into an object of that class. Saving and deleting both restart the shared
 * RemoteSystemCache so that later lookups see the change. getServer derives the per-server part of
 * the repository URL.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitConfig;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * A configured remote system (table remotesystem): an issue tracker or a hosted repository, of
 * the kind its token names, with its settings as JSON (see getJsonConfig) and the repository (or
 * tracker) URL they give.
 */
public class RemoteSystem extends EngineObjectBase
{
    private static final Log log = LogFactory.getLog( RemoteSystem.class );

    /**
     * Shared with nothing else here; setters change it in place, and write binds it to the insert
     * or update.
     */
    private final RemoteSystemData data;

    RemoteSystem( Engine engine, RemoteSystemData data )
    {
        super( engine );
        this.data = data;
    }

    @Override
    public Integer getId()
    {
        return data.id;
    }

    /** The name of the system's RemoteSystemToken. */
    public String getToken()
    {
        return data.token;
    }

    /** The name of the system's RemoteSystemType. */
    public String getType()
    {
        return data.type;
    }

    public String getTitle()
    {
        return data.title;
    }

    public void setTitle( String title )
    {
        data.title = title;
    }

    /** The settings as JSON, null when none were given yet. */
    public String getConfig()
    {
        return data.config;
    }

    public void setConfig( String config )
    {
        data.config = config;
    }

    /** The repository's (or tracker's) URL without a trailing slash, "" when none is set. */
    public String getRepo()
    {
        return data.repo;
    }

    public void setRepo( String repo )
    {
        // Null becomes "", keeping the invariant that repo is never null, which getServer relies
        // on.
        data.repo = repo == null ? "" : repo;
    }

    /**
     * The server part of the repository URL (scheme, host and port, e.g. "https://github.com"):
     * users' names on remote systems are kept per server. "" when no repository is set.
     */
    public String getServer()
    {
        final String repo = data.repo;
        final int schemeEnd = repo.indexOf( "://" );
        // With no scheme the search starts at 0: "Host/a" gives "host". An empty repo finds
        // nothing and returns "".
        final int pathStart = repo.indexOf( '/', schemeEnd < 0 ? 0 : schemeEnd + 3 );
        return ( pathStart < 0 ? repo : repo.substring( 0, pathStart ) ).toLowerCase( java.util.Locale.ROOT );
    }

    public boolean isActive()
    {
        return data.active;
    }

    /** The outcome of the last webhook update, null before the first one. */
    public String getWebhookStatus()
    {
        return data.webhookStatus;
    }

    public void setWebhookStatus( String webhookStatus )
    {
        data.webhookStatus = webhookStatus;
    }

    /** Whether the system-wide switch of this system's kind of integration is on. */
    public boolean isIntegrationEnabled()
    {
        // Enum valueOf throws IllegalArgumentException if the stored token is not the name of a
        // RemoteSystemToken constant.
        return RemoteSystemToken.valueOf( data.token ).isIntegrationEnabled( getEngine().getSystemGlobals() );
    }

    /** The class of the system's settings. */
    public Class<? extends RemoteSystemConfig> getJsonConfigClass()
    {
        return getJsonConfigClass( RemoteSystemToken.valueOf( data.token ) );
    }

    /** The class of the settings of systems of the kind. */
    public static Class<? extends RemoteSystemConfig> getJsonConfigClass( RemoteSystemToken token )
    {
        // Any token not listed here falls through to the general PrRemoteSystemConfig.
        switch ( token )
        {
            case JIRA:
                return JiraConfigJson.class;
            case JIRA_LEGACY:
                return JiraLegacyConfigJson.class;
            case TFS:
                return AzureWorkItemConfig.class;
            case AZURE_GIT:
                return AzureGitConfig.class;
            default:
                return PrRemoteSystemConfig.class;
        }
    }

    /** The settings read from the JSON; null when none are set or they can't be read (which is logged). */
    public RemoteSystemConfig getJsonConfig()
    {
        // Blank or whitespace-only text is treated like no settings and is not parsed at all.
        if ( data.config == null || data.config.trim().isEmpty() )
            return null;
        try
        {
            // A new mapper is built on each call, and the target class comes from the stored
            // token.
            return JsonUtils.createObjectMapper().readValue( data.config, getJsonConfigClass() );
        }
        catch ( java.io.IOException e )
        {
            // Only the message is logged; the caller gets null, just as for missing settings.
            log.error( "Can't read the settings of remote system " + data.id + ": " + e.getMessage() );
            return null;
        }
    }

    /**
     * Empty settings of a repository-hosting kind.
     *
     * @throws IllegalArgumentException for an issue tracker's token
     */
    public static PrRemoteSystemConfig getEmptyConfig( RemoteSystemToken token )
    {
        final Class<? extends RemoteSystemConfig> configClass = getJsonConfigClass( token );
        // The class from the token decides: a class that is not a PrRemoteSystemConfig, such as
        // JiraConfigJson for JIRA, makes the call throw.
        if ( !PrRemoteSystemConfig.class.isAssignableFrom( configClass ) )
            throw new IllegalArgumentException( token + " hosts no repositories" );
        try
        {
            // Needs a public no-argument constructor; any reflective failure is wrapped in
            // IllegalStateException with the cause kept.
            return (PrRemoteSystemConfig) configClass.getConstructor().newInstance();
        }
        catch ( ReflectiveOperationException e )
        {
            throw new IllegalStateException( "can't create the settings of " + token, e );
        }
    }

    /** What turns a repository URL of the kind into the repository's full name. */
    public static RemoteSystemUrlConverter getUrlConverter( RemoteSystemToken token )
    {
        return new RemoteSystemUrlConverter( token );
    }

    /** Deletes the system at once, with its links to reviews and templates and its webhook status; the systems' cache is built again when next asked. */
    public void delete()
    {
        // A system that was never saved has no row, so there is nothing to delete and the cache is
        // left alone.
        if ( data.id == null )
            return;
        // The cache is restarted before the engine removes the row and its links.
        RemoteSystemCache.restart();
        getEngine().remoteSystemDelete( this );
    }

    /** Saves the system; the systems' cache is built again when next asked, so that its events find it. */
    @Override
    void write( Connection connection ) throws SQLException
    {
        // Restarted before either branch runs, so this happens even if the statement later fails.
        RemoteSystemCache.restart();
        if ( data.id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO remotesystem (remotesystem_token, remotesystem_type, remotesystem_title, remotesystem_config, remotesystem_repo, "
                + "remotesystem_active, remotesystem_groupid, remotesystem_webhookstatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS ) )
            {
                // bind fills parameters 1 to 8 in the column order of the insert.
                data.bind( insert, 1 );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    data.id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE remotesystem SET remotesystem_token = ?, remotesystem_type = ?, remotesystem_title = ?, remotesystem_config = ?, "
                + "remotesystem_repo = ?, remotesystem_active = ?, remotesystem_groupid = ?, remotesystem_webhookstatus = ? WHERE remotesystem_id = ?" ) )
            {
                data.bind( update, 1 );
                // bind uses parameters 1 to 8, so the id of the WHERE clause is the 9th.
                update.setInt( 9, data.id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        // Example: "remote system 7 (Tracker)" once saved; an unsaved system prints nothing where
        // the id would be.
        return "remote system " + ( data.id != null ? data.id : "" ) + " (" + data.title + ")";
    }
}
