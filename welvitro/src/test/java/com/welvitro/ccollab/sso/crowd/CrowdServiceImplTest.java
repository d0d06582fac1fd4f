/*
 * Exercises CrowdServiceImpl's OpenID exchange on an embedded engine whose system globals hold the
 * external URL and a Crowd configuration serialised to JSON with Jackson. The first test checks
 * the log-in and log-out URIs the service builds. It then checks that cancelled answers, answers
 * from another provider, and answers for another return address are refused without contacting
 * anyone. The second test puts a local HTTP server in the provider's place and expects a positive
 * answer to count only when that server, asked to check it, replies is_valid:true. Both tests hand
 * the engine back to its manager at the end.
 */
package com.welvitro.ccollab.sso.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;

class CrowdServiceImplTest
{
    /** The log-in request names this server's answer address; answers not meant for it or from another provider are refused unasked. */
    @Test
    void openIdRequestAndAnswers() throws Exception
    {
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        engine.getSystemGlobals().setUrlExternal( "http://review.invalid" );
        final CrowdConfig config = new CrowdConfig();
        config.setOpenIdURL( "http://crowd.invalid/openidserver/op" );
        // The service is expected to read its settings back from this JSON string, as the next
        // assertion confirms.
        engine.getSystemGlobals().setSsoCrowdConfig( new ObjectMapper().writeValueAsString( config ) );
        final CrowdServiceImpl service = new CrowdServiceImpl( engine );
        assertEquals( "http://crowd.invalid/openidserver/op", service.getCrowdConfig().getOpenIdURL() );
        assertTrue( service.getLoginRequestUri( config.getOpenIdURL() ).contains( "openid.return_to=http%3A%2F%2Freview.invalid%2Fservices%2Fcrowd%2Fresponse" ) );
        // The expected value shows the log-out address comes from the OpenID URL with its last
        // segment swapped: ".../openidserver/op" becomes ".../openidserver/logout.action".
        assertEquals( "http://crowd.invalid/openidserver/logout.action", service.getLogoutRequestUri( config.getOpenIdURL() ) );

        // One answer map is reused, each step adding or overwriting a field so that the next check
        // gets further. Values are arrays, the shape of a servlet parameter map.
        final Map<String, String[]> answer = new HashMap<String, String[]>();
        answer.put( "openid.mode", new String[] { "cancel" } );
        assertFalse( service.checkRequestAuthentication( answer ).isValid() );
        answer.put( "openid.mode", new String[] { "id_res" } );
        // With mode id_res, an op_endpoint that differs from the configured URL is refused with
        // its own message.
        answer.put( "openid.op_endpoint", new String[] { "http://elsewhere.invalid/op" } );
        assertTrue( service.checkRequestAuthentication( answer ).getMessage().startsWith( "The answer comes from another OpenID provider" ) );
        answer.put( "openid.op_endpoint", new String[] { config.getOpenIdURL() } );
        // With the endpoint now matching, a return_to on another host is refused. The .invalid
        // hosts cannot resolve, so none of these checks could have asked a provider.
        answer.put( "openid.return_to", new String[] { "http://evil.invalid/services/crowd/response" } );
        assertTrue( service.checkRequestAuthentication( answer ).getMessage().startsWith( "The answer was meant for another address" ) );
        manager.putBack( engine, true );
    }

    /** A positive answer counts only when the provider, asked in check_authentication mode with the answer's fields, vouches for it. */
    @Test
    void answerCheckedWithTheProvider() throws Exception
    {
        final List<String> asked = new ArrayList<String>();
        // Port 0 lets the system choose a free loopback port, which is read back when the OpenID
        // URL is built.
        final HttpServer provider = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        // Each request body is recorded for the later assertion. The reply is key:value lines
        // whose is_valid is true only when the body holds openid.sig=good, so the verdict depends
        // on the signature the service forwards.
        provider.createContext( "/openidserver/op", exchange -> {
            final String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
            asked.add( body );
            final byte[] reply = ( "ns:http://specs.openid.net/auth/2.0\nis_valid:" + body.contains( "openid.sig=good" ) + "\n" ).getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 200, reply.length );
            exchange.getResponseBody().write( reply );
            exchange.close();
        } );
        provider.start();
        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        try
        {
            engine.getSystemGlobals().setUrlExternal( "http://review.invalid" );
            final CrowdConfig config = new CrowdConfig();
            config.setOpenIdURL( "http://127.0.0.1:" + provider.getAddress().getPort() + "/openidserver/op" );
            engine.getSystemGlobals().setSsoCrowdConfig( new ObjectMapper().writeValueAsString( config ) );
            final Map<String, String[]> answer = new HashMap<String, String[]>();
            answer.put( "openid.mode", new String[] { "id_res" } );
            answer.put( "openid.op_endpoint", new String[] { config.getOpenIdURL() } );
            answer.put( "openid.return_to", new String[] { "http://review.invalid/services/crowd/response" } );
            // The claimed identity is built from the provider URL by replacing "/op" with a users
            // path under the same server.
            answer.put( "openid.identity", new String[] { config.getOpenIdURL().replace( "/op", "/users/carol" ) } );
            answer.put( "openid.sig", new String[] { "good" } );
            assertTrue( new CrowdServiceImpl( engine ).checkRequestAuthentication( answer ).isValid() );
            // The recorded request must be in check_authentication mode and carry the identity,
            // showing the answer's fields were sent back to the provider. The body is the failure
            // message.
            assertTrue( asked.get( 0 ).contains( "openid.mode=check_authentication" ) && asked.get( 0 ).contains( "openid.identity=" ), asked.get( 0 ) );
            answer.put( "openid.sig", new String[] { "forged" } );
            // Only the signature differs, so this refusal rests on the provider replying
            // is_valid:false.
            assertFalse( new CrowdServiceImpl( engine ).checkRequestAuthentication( answer ).isValid() );
        }
        finally
        {
            // Stops the server at once and returns the engine even when an assertion has failed.
            provider.stop( 0 );
            manager.putBack( engine, true );
        }
    }
}
