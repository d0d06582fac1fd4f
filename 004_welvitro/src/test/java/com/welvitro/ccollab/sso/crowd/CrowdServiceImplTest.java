package com.welvitro.ccollab.sso.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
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
        engine.getSystemGlobals().setSsoCrowdConfig( new ObjectMapper().writeValueAsString( config ) );
        final CrowdServiceImpl service = new CrowdServiceImpl( engine );
        assertEquals( "http://crowd.invalid/openidserver/op", service.getCrowdConfig().getOpenIdURL() );
        assertTrue( service.getLoginRequestUri( config.getOpenIdURL() ).contains( "openid.return_to=http%3A%2F%2Freview.invalid%2Fservices%2Fcrowd%2Fresponse" ) );
        assertEquals( "http://crowd.invalid/openidserver/logout.action", service.getLogoutRequestUri( config.getOpenIdURL() ) );

        final Map<String, String[]> answer = new HashMap<String, String[]>();
        answer.put( "openid.mode", new String[] { "cancel" } );
        assertFalse( service.checkRequestAuthentication( answer ).isValid() );
        answer.put( "openid.mode", new String[] { "id_res" } );
        answer.put( "openid.op_endpoint", new String[] { "http://elsewhere.invalid/op" } );
        assertTrue( service.checkRequestAuthentication( answer ).getMessage().startsWith( "The answer comes from another OpenID provider" ) );
        answer.put( "openid.op_endpoint", new String[] { config.getOpenIdURL() } );
        answer.put( "openid.return_to", new String[] { "http://evil.invalid/services/crowd/response" } );
        assertTrue( service.checkRequestAuthentication( answer ).getMessage().startsWith( "The answer was meant for another address" ) );
        manager.putBack( engine, true );
    }
}
