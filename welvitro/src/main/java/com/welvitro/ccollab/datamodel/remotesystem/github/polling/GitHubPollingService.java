/*
 * A single daemon thread, starting a minute after startAfterInit and running again a minute after
 * each run ends, acquires an engine and reads every active GitHub Polling system's open pull
 * requests. Each head sha, by number, is compared with knownHeads from the previous run. New
 * numbers go out as opened, changed heads as synchronize, and vanished numbers, read once more, as
 * closed. Events are posted to this server's own webhook address, so they pass the same signature
 * check and GitHubProcessor as real ones. initialize must come before startAfterInit; shutdown
 * stops the thread and forgets every known head.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubEasyAddHelper;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;

/**
 * Serves the GitHub Polling systems, whose repositories send no webhooks: every minute it reads
 * their open pull requests and delivers what changed to this server's GitHub webhook address, as
 * "pull_request" events the way GitHub would send them (action opened, synchronize or closed;
 * signed with the system's secret). The first reading of a repository after the start only sets
 * what is known.
 */
public final class GitHubPollingService
{
    private static final Log log = LogFactory.getLog( GitHubPollingService.class );
    /**
     * Seconds before the first run and between the end of one run and the start of the next.
     */
    private static final long POLL_INTERVAL_SECONDS = 60;
    /**
     * Resolved against the server's external address; events are posted there, so it has to be
     * where GitHub webhooks are handled.
     */
    private static final String WEBHOOK_PATH = "services/webhooks/github";

    private static IEngineManager engineManager;
    private static ScheduledExecutorService scheduler;
    /** Per remote system: the head commit of each open pull request (by number) at the last reading. */
    private static final Map<Integer, Map<String, String>> knownHeads = new java.util.concurrent.ConcurrentHashMap<Integer, Map<String, String>>();

    private GitHubPollingService()
    {
    }

    /** Takes the engines for the readings from the manager; polling starts with startAfterInit. */
    public static synchronized void initialize( IEngineManager manager )
    {
        // Only stores the manager; nothing is read until startAfterInit.
        engineManager = manager;
    }

    /** Starts the readings (once the data model is ready); does nothing before initialize or when running. */
    public static synchronized void startAfterInit()
    {
        // Being synchronized, a second start finds the scheduler set and keeps the one already
        // running.
        if ( engineManager == null || scheduler != null )
            return;
        scheduler = Executors.newSingleThreadScheduledExecutor( runnable -> {
            Thread thread = new Thread( runnable, "GitHub-Polling" );
            // As a daemon the thread does not keep the JVM running when shutdown is never called.
            thread.setDaemon( true );
            return thread;
        } );
        // With a fixed delay counted from the end of a run, a slow run never overlaps the next.
        scheduler.scheduleWithFixedDelay( GitHubPollingService::poll, POLL_INTERVAL_SECONDS, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS );
    }

    /** Stops the readings. */
    public static synchronized void shutdown()
    {
        // shutdownNow interrupts a run in progress. With knownHeads cleared, the first reading
        // after a new start only records, so nothing is sent for changes made while stopped.
        if ( scheduler != null )
            scheduler.shutdownNow();
        scheduler = null;
        knownHeads.clear();
    }

    /** One reading of every active GitHub Polling system, while the GitHub integration is on. */
    static void poll()
    {
        Engine engine = null;
        try
        {
            // The finally block returns the engine even when the integration is off and the method
            // returns early.
            engine = engineManager.acquire();
            if ( !engine.getSystemGlobals().getEnableGitHubIntegration() )
                return;
            String webhookUrl = engine.getSystemGlobals().getUrlExternalObject( WEBHOOK_PATH, true );
            // A failing system is logged and the loop goes on to the next. Any other exception
            // ends this run only: it is caught below, so it never escapes to the scheduler, which
            // would stop further runs.
            for ( RemoteSystem remoteSystem : engine.remoteSystemsFind( 0, RemoteSystemToken.GITHUB_POLLING.name(), (String) null, null, true ) )
            {
                try
                {
                    poll( remoteSystem, webhookUrl );
                }
                catch ( RemoteSystemIntegrationException e )
                {
                    log.warn( "Polling " + remoteSystem + " failed: " + e.getMessage() );
                }
            }
        }
        catch ( Exception e )
        {
            log.error( "GitHub polling failed: " + e.getMessage(), e );
        }
        finally
        {
            if ( engine != null )
                engineManager.putBack( engine, true );
        }
    }

    private static void poll( RemoteSystem remoteSystem, String webhookUrl ) throws RemoteSystemIntegrationException
    {
        // Systems without a pull request config or without a repository address are skipped
        // silently.
        if ( !( remoteSystem.getJsonConfig() instanceof PrRemoteSystemConfig ) || remoteSystem.getRepo().isEmpty() )
            return;
        PrRemoteSystemConfig config = (PrRemoteSystemConfig) remoteSystem.getJsonConfig();
        RemoteSystemUrlConverter converter = RemoteSystem.getUrlConverter( RemoteSystemToken.GITHUB_POLLING );
        converter.setUrl( remoteSystem.getRepo() );
        String pullsUrl = GitHubEasyAddHelper.getApiUrl( remoteSystem.getServer() ) + "/repos/" + converter.getRepoFullName() + "/pulls";
        RemoteSystemHttpClient github = RemoteSystemHttpClient.bearer( config.getApiToken() );

        // Both maps are keyed by pull request number as text; pulls keeps each whole pull request
        // for delivery.
        Map<String, String> heads = new HashMap<String, String>();
        Map<String, JsonNode> pulls = new HashMap<String, JsonNode>();
        for ( JsonNode pull : github.getAllPages( pullsUrl + "?state=open&per_page=100" ) )
        {
            heads.put( pull.path( "number" ).asText(), pull.path( "head" ).path( "sha" ).asText() );
            pulls.put( pull.path( "number" ).asText(), pull );
        }
        // On a system's first run putIfAbsent stores this reading and returns null, so nothing is
        // delivered; later runs get the stored map and update it in place.
        Map<String, String> known = knownHeads.putIfAbsent( remoteSystem.getId(), heads );
        if ( known == null )
            return;
        for ( Map.Entry<String, String> head : heads.entrySet() )
        {
            // A number not seen last time sends opened, a changed head sha sends synchronize, and
            // an unchanged head sends nothing.
            if ( !known.containsKey( head.getKey() ) )
                deliver( pulls.get( head.getKey() ), "opened", webhookUrl, config.getSecretToken() );
            else if ( !known.get( head.getKey() ).equals( head.getValue() ) )
                deliver( pulls.get( head.getKey() ), "synchronize", webhookUrl, config.getSecretToken() );
            // The known head changes only after its delivery succeeds; a failed delivery throws
            // out of the loop, so the same event is tried again on the next run.
            known.put( head.getKey(), head.getValue() );
        }
        // Numbers known but no longer open were closed or merged; each is read by number because
        // the open list lacks it, and its merged flag lets processPullRequest tell merged from
        // closed.
        Set<String> closed = new HashSet<String>( known.keySet() );
        closed.removeAll( heads.keySet() );
        for ( String number : closed )
        {
            deliver( github.get( pullsUrl + "/" + number ), "closed", webhookUrl, config.getSecretToken() );
            // Removed only after delivery, so a failed close event is sent again on the next run.
            known.remove( number );
        }
    }

    /** Sends the pull request as a "pull_request" event with the action to the webhook address. */
    private static void deliver( JsonNode pull, String action, String webhookUrl, String secret ) throws RemoteSystemIntegrationException
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode event = mapper.createObjectNode();
        // The event carries what processPullRequest and addHeadCommit read: the action, the pull
        // request, and as repository its base repo, which holds the html_url, default branch and
        // clone address.
        event.put( "action", action );
        event.set( "number", pull.path( "number" ) );
        event.set( "pull_request", pull );
        event.set( "repository", pull.path( "base" ).path( "repo" ) );
        // This exact string is both signed and posted, so the signature covers the body the
        // webhook receives.
        String body = event.toString();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put( "x-github-event", "pull_request" );
        // Without a secret no signature header goes out; isSecure likewise checks nothing when the
        // configuration has no secret.
        if ( secret != null && !secret.isEmpty() )
            headers.put( "x-hub-signature", "sha1=" + hmacSha1( secret, body ) );
        new RemoteSystemHttpClient( null ).post( webhookUrl, body, headers );
    }

    /** The hex HMAC-SHA1 of the body with the secret, as GitHub signs its events ("sha1=" + it). */
    public static String hmacSha1( String secret, String body )
    {
        try
        {
            Mac mac = Mac.getInstance( "HmacSHA1" );
            // Callers pass a non-empty secret, since SecretKeySpec rejects an empty key with
            // IllegalArgumentException; Java platforms are required to provide HmacSHA1, hence the
            // unchecked wrap.
            mac.init( new SecretKeySpec( secret.getBytes( StandardCharsets.UTF_8 ), "HmacSHA1" ) );
            // Lower-case hex, forty characters for SHA-1.
            return Hex.encodeHexString( mac.doFinal( body.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch ( java.security.GeneralSecurityException e )
        {
            throw new IllegalStateException( "no HmacSHA1", e );
        }
    }
}
