/*
 * Holds the steps of a remote system's life as static methods that work on one RemoteSystem record
 * and save it with save(true). Settings arrive as a JSON string that is parsed against the kind's
 * settings class only to check it and to read the repository URL, while the raw string is what
 * gets stored. The methods that answer lists turn failures into user-facing messages instead of
 * exceptions. The webhook methods share the record's webhook status: updateWebhooks writes it,
 * getWebhookStatus reads it, and initServices triggers an update after a save.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * Creates, saves, checks and deletes remote systems, and keeps their webhooks pointing at this
 * server. Methods that answer a list of strings answer the error messages for the user (none when
 * all went well).
 */
public final class RemoteSystemLifecycleManager
{
    private static final Log log = LogFactory.getLog( RemoteSystemLifecycleManager.class );

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private RemoteSystemLifecycleManager()
    {
    }

    /** A new remote system of the kind with the title and no settings yet, saved at once. */
    public static RemoteSystem createEmpty( User user, RemoteSystemToken token, String title, Engine engine )
    {
        RemoteSystem remoteSystem = engine.remoteSystemCreate( token, title );
        // A null user means the server itself acted, and the log then names "The server" instead
        // of a login.
        log.info( ( user == null ? "The server" : user.getLogin() ) + " created " + remoteSystem );
        return remoteSystem;
    }

    /**
     * Stores the settings (JSON of the kind's settings class) with the title: in a new system when
     * existing is null, in the existing one when overwrite, else the existing system stays as it
     * was. Saved at once.
     *
     * @throws IOException when there are no settings or they are no valid JSON of the kind
     */
    public static RemoteSystem saveOrUpdate( User user, RemoteSystemToken token, String title, String config, Engine engine, RemoteSystem existing,
                                             boolean overwrite ) throws IOException
    {
        // A null string is rejected before parsing, with the title in the message.
        if ( config == null )
            throw new RemoteSystemIntegrationException( "No settings were given for " + title );
        // Parsing comes before the existing/overwrite check, so malformed settings fail even when
        // an existing system would be kept as it is.
        RemoteSystemConfig settings = JsonUtils.createObjectMapper().readValue( config, RemoteSystem.getJsonConfigClass( token ) );
        if ( existing != null && !overwrite )
            return existing;
        // With overwrite the existing record is reused; without an existing record createEmpty
        // makes and saves a new one before the fields below are filled in.
        RemoteSystem remoteSystem = existing != null ? existing : createEmpty( user, token, title, engine );
        remoteSystem.setTitle( title );
        remoteSystem.setConfig( config );
        String repo = settings.getRepoUri() == null ? "" : settings.getRepoUri().trim();
        remoteSystem.setRepo( repo.endsWith( "/" ) ? repo.substring( 0, repo.length() - 1 ) : repo );
        remoteSystem.save( true );
        return remoteSystem;
    }

    /** Like saveOrUpdate; a system that exists and isn't overwritten, and settings that can't be read, give an error. */
    public static List<String> saveOrUpdateWithErrors( User user, RemoteSystemToken token, String title, String config, Engine engine,
                                                      RemoteSystem existing, boolean overwrite )
    {
        List<String> errors = new ArrayList<String>();
        try
        {
            // The returned record is not needed; the outcome reaches the caller only through the
            // error list.
            saveOrUpdate( user, token, title, config, engine, existing, overwrite );
            // This repeats the condition on which saveOrUpdate returned the existing record
            // untouched, turning that silent keep into a message that names the kept title.
            if ( existing != null && !overwrite )
                errors.add( "A configuration for " + title + " already exists (\"" + existing.getTitle() + "\"); it was left as it was." );
        }
        catch ( IOException e )
        {
            errors.add( "Can't save the configuration for " + title + ": " + e.getMessage() );
        }
        return errors;
    }

    /** Deletes the remote system with its links to reviews and templates. */
    public static List<String> deleteRemoteSystem( User user, RemoteSystem remoteSystem )
    {
        log.info( ( user == null ? "The server" : user.getLogin() ) + " deletes " + remoteSystem );
        // Deletion adds no errors of its own; the returned empty list is immutable.
        remoteSystem.delete();
        return Collections.emptyList();
    }

    /** Deletes the remote system with the id (see deleteRemoteSystem(user, remoteSystem)); an error when there is none. */
    public static List<String> deleteRemoteSystem( User user, Integer remoteSystemId, Engine engine )
    {
        RemoteSystem remoteSystem = engine.loadEngineObjectById( RemoteSystem.class, remoteSystemId );
        // A null from the load means no record has that id; the single message is returned in a
        // mutable list.
        if ( remoteSystem == null )
            return new ArrayList<String>( Collections.singletonList( "Remote system with ID " + remoteSystemId + " does not exist." ) );
        return deleteRemoteSystem( user, remoteSystem );
    }

    /** An error for each other system of the same kind with the same repository (or tracker) URL. */
    public static List<String> findDuplicateRemoteSystem( RemoteSystem remoteSystem )
    {
        List<String> errors = new ArrayList<String>();
        // A system without a repository URL is never reported as a duplicate.
        if ( remoteSystem.getRepo().isEmpty() )
            return errors;
        for ( RemoteSystem other : remoteSystem.getEngine().remoteSystemsFind( 0, remoteSystem.getToken() ) )
            if ( !other.equals( remoteSystem ) && other.getRepo().equalsIgnoreCase( remoteSystem.getRepo() ) )
                errors.add( "The remote system \"" + other.getTitle() + "\" is already configured for " + remoteSystem.getRepo() );
        return errors;
    }

    /** Whether the system answers to its account; the error when it doesn't. */
    public static List<String> testConnection( RemoteSystem remoteSystem )
    {
        try
        {
            // Returning without an exception counts as success, giving an empty mutable list.
            RemoteSystemHosts.testConnection( remoteSystem );
            return new ArrayList<String>();
        }
        catch ( RemoteSystemIntegrationException e )
        {
            // The failure is logged, and its message becomes the only error.
            log.warn( "Connection test of " + remoteSystem + " failed: " + e.getMessage() );
            return new ArrayList<String>( Collections.singletonList( e.getMessage() ) );
        }
    }

    /**
     * Points the repository's webhook at this server's external URL (creating or updating it) and
     * records the outcome as the system's webhook status.
     */
    public static List<String> updateWebhooks( RemoteSystem remoteSystem )
    {
        List<String> errors = new ArrayList<String>();
        RemoteSystemToken token = RemoteSystemToken.valueOf( remoteSystem.getToken() );
        // Kinds without webhooks return at once, without touching the stored status and without
        // saving.
        if ( !token.isUseWebhooks() )
        {
            errors.add( token.getTitle() + " gets no webhook events" );
            return errors;
        }
        // The target is the server's external URL joined with the kind's webhook path.
        String webhookUrl = remoteSystem.getEngine().getSystemGlobals().getUrlExternalObject( RemoteSystemHosts.getWebhookPath( token ), true );
        if ( !webhookUrl.matches( "^https?://.*" ) )
            errors.add( "The server's external URL is not known; set it in the system settings first" );
        else
        {
            try
            {
                RemoteSystemHosts.updateWebhook( remoteSystem, webhookUrl );
                // Locale.ROOT keeps the minute-precise timestamp free of the default locale; the
                // time zone is the JVM default.
                SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.ROOT );
                remoteSystem.setWebhookStatus( "Configured for " + webhookUrl + " (" + format.format( new Date() ) + ")" );
            }
            catch ( RemoteSystemIntegrationException e )
            {
                errors.add( e.getMessage() );
            }
        }
        // Only the first error goes into the status, so errors [A, B] give "Not configured: A"; on
        // success the status set above stays.
        if ( !errors.isEmpty() )
            remoteSystem.setWebhookStatus( "Not configured: " + errors.get( 0 ) );
        // Success and failure both save, so the status written above is stored either way.
        remoteSystem.save( true );
        return errors;
    }

    /** The outcome of the last webhook update; "Not configured" before one, "Not used" for kinds without webhooks. */
    public static String getWebhookStatus( RemoteSystem remoteSystem )
    {
        // The kind is checked before the stored status, so "Not used" wins even when a status was
        // stored earlier.
        if ( !RemoteSystemToken.valueOf( remoteSystem.getToken() ).isUseWebhooks() )
            return "Not used";
        // The status stays null until the first updateWebhooks call on a webhook kind.
        return remoteSystem.getWebhookStatus() == null ? "Not configured" : remoteSystem.getWebhookStatus();
    }

    /**
     * Puts the saved system to work: saves it at once and, with refreshWebhooks, points its
     * webhook at this server (a failure shows in the webhook status).
     */
    public static void initServices( User user, RemoteSystem remoteSystem, boolean refreshWebhooks )
    {
        // Saving first stores the record even if the webhook update fails; updateWebhooks then
        // saves again with the new status.
        remoteSystem.save( true );
        // A system without a repository URL never gets a webhook update here, whatever
        // refreshWebhooks says.
        if ( refreshWebhooks && RemoteSystemToken.valueOf( remoteSystem.getToken() ).isUseWebhooks() && !remoteSystem.getRepo().isEmpty() )
        {
            List<String> errors = updateWebhooks( remoteSystem );
            // Errors are only logged, not returned; the user sees them through the webhook status
            // that updateWebhooks stored.
            if ( !errors.isEmpty() )
                log.warn( "Webhook of " + remoteSystem + " saved by " + ( user == null ? "the server" : user.getLogin() ) + " not updated: " + errors );
        }
    }
}
