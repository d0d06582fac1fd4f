/*
 * Tests that GitHubPollingService turns changes in a polled repository's pull requests into signed
 * pull_request events. The events go to the engine's external URL, which here is the repository
 * host itself, so the host's /_events list records every delivery. The first poll only learns what
 * is open. Later polls report a new number as "opened", a moved head as "synchronize" and a closed
 * state as "closed". An event that could not be delivered is sent on the next poll. initialize()
 * must be given an engine manager before poll() is called, and shutdown() runs in finally.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemTestSupport;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.http.RemoteSystemHttpClient;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;

class GitHubPollingServiceTest
{
    /** Changes of a polled repository's pull requests reach the webhook address as signed pull_request events. */
    @Test
    void changedPullRequestsAreDelivered() throws Exception
    {
        final String[] url = new String[1];
        final Process server = RemoteSystemTestSupport.startRepositoryHost( url );
        try
        {
            final String host = url[0];
            final RemoteSystemHttpClient standIn = new RemoteSystemHttpClient( null );
            final Engine engine = RemoteSystemTestSupport.newEngine( DatabaseSupport.newEmbeddedDatabase() );
            engine.getSystemGlobals().setEnableGitHubIntegration( true );
            // Setting the external URL to the host makes every delivery land on the host, where
            // events() can read it.
            engine.getSystemGlobals().setUrlExternal( host );
            final String config = new ObjectMapper().writeValueAsString( RemoteSystem.getEmptyConfig( RemoteSystemToken.GITHUB_POLLING )
                .repoURI( host + "/acme/widgets" ).apiToken( "good-token" ).secretToken( "s3cret-token" ) );
            RemoteSystemLifecycleManager.saveOrUpdate( null, RemoteSystemToken.GITHUB_POLLING, "acme/widgets", config, engine, null, true );
            // The manager always hands out the one test engine, and putBack does nothing because
            // there is no pool to return it to.
            GitHubPollingService.initialize( new IEngineManager()
            {
                public Engine acquire()
                {
                    return engine;
                }

                public void putBack( Engine returned, boolean successful )
                {
                }
            } );

            standIn.send( "POST", host + "/_pulls?repo=acme/widgets&number=1&sha=aaa&state=open", null );
            GitHubPollingService.poll();
            // The first poll delivers nothing even though pull request 1 is open.
            assertEquals( Collections.emptyList(), events( standIn, host ), "the first reading only learns what is open" );

            // Pull request 1's head moves from aaa to ccc and pull request 2 appears, giving one
            // synchronize and one opened event.
            standIn.send( "POST", host + "/_pulls?repo=acme/widgets&number=1&sha=ccc&state=open", null );
            standIn.send( "POST", host + "/_pulls?repo=acme/widgets&number=2&sha=bbb&state=open", null );
            GitHubPollingService.poll();
            // The second poll with no change must add nothing; the set comparison ignores the
            // order of the two events.
            GitHubPollingService.poll();
            final List<String> events = events( standIn, host );
            assertEquals( new HashSet<String>( Arrays.asList( "opened 2", "synchronize 1" ) ), new HashSet<String>( events ) );

            standIn.send( "POST", host + "/_pulls?repo=acme/widgets&number=1&sha=ccc&state=closed", null );
            GitHubPollingService.poll();
            // Two events came before, so the close of pull request 1 is the third, at index 2.
            assertEquals( "closed 1", events( standIn, host ).get( 2 ) );

            standIn.send( "POST", host + "/_pulls?repo=acme/widgets&number=3&sha=ddd&state=open", null );
            // Pointing the external URL at port 9 on the loopback address makes the delivery of
            // "opened 3" fail on this poll.
            engine.getSystemGlobals().setUrlExternal( "http://127.0.0.1:9" );
            GitHubPollingService.poll();
            engine.getSystemGlobals().setUrlExternal( host );
            GitHubPollingService.poll();
            final List<String> later = events( standIn, host );
            // After the URL is restored, "opened 3" arrives exactly once from index 3 on, so the
            // failed delivery is neither lost nor doubled.
            assertEquals( Arrays.asList( "opened 3" ), later.subList( 3, later.size() ), "an event that could not be delivered comes with the next reading" );
        }
        finally
        {
            GitHubPollingService.shutdown();
            server.destroy();
        }
    }

    /** The events the stand-in received, as "action number"; each must be a signed pull_request event. */
    private static List<String> events( RemoteSystemHttpClient standIn, String host ) throws Exception
    {
        final List<String> events = new ArrayList<String>();
        for ( JsonNode event : standIn.get( host + "/_events" ) )
        {
            // Each recorded event is one space-separated text: event type, signature, action and
            // pull request number.
            final String[] parts = event.asText().split( " " );
            assertEquals( "pull_request", parts[0] );
            // Only the form of the signature is checked, sha1= followed by 40 lowercase hex
            // digits, not its value.
            assertTrue( parts[1].matches( "sha1=[0-9a-f]{40}" ), parts[1] );
            events.add( parts[2] + " " + parts[3] );
        }
        return events;
    }
}
