/*
 * Parses a fixed SAML 2.0 response and checks what SamlAuthUtils takes from it. That means the
 * subject's name, administrator status from the Role attribute, and group membership synchronized
 * into an embedded engine for a newly created user.
 */
package com.welvitro.ccollab.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.sso.saml.SamlResponse;

class SamlAuthUtilsTest
{
    /**
     * The NameID has surrounding spaces, and memberOf holds two DNs in one value separated by ';'.
     * The test therefore covers both trimming and splitting.
     */
    private static final String RESPONSE = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
        + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Assertion>"
        + "<saml:Subject><saml:NameID> dana@example.invalid </saml:NameID></saml:Subject><saml:AttributeStatement>"
        + "<saml:Attribute Name=\"Role\"><saml:AttributeValue>admin</saml:AttributeValue></saml:Attribute>"
        + "<saml:Attribute Name=\"memberOf\"><saml:AttributeValue>CN=Dev,DC=example;CN=Ops,DC=example</saml:AttributeValue></saml:Attribute>"
        + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";

    /** The identity provider's groups of the user become the user's synced groups; its role makes an administrator. */
    @Test
    void groupsAndRoleFromTheResponse() throws Exception
    {
        final SamlResponse response = SamlResponse.parse( RESPONSE );
        // The surrounding whitespace of the NameID has been removed.
        assertEquals( "dana@example.invalid", response.getSubjectNameId() );
        // The Role value admin is expected to make the user an administrator.
        assertTrue( SamlAuthUtils.isUserSamlAdmin( response ) );

        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        final User dana = engine.userCreate( "dana" );
        final SamlConfig config = new SamlConfig();
        // Names the attribute that carries the group DNs.
        config.setMemberOfParam( "memberOf" );
        // Only DNs matching this regex become groups, so CN=Ops,DC=example is dropped.
        config.setRegexSamlGroupMapping( "CN=Dev,.*" );
        // Lets groups that do not exist yet be created during synchronization.
        config.setEnableNewGroupsCreation( true );
        SamlAuthUtils.groupSynchronization( response, config, dana );
        final List<String> titles = new ArrayList<String>();
        for ( GroupDescription group : engine.groupsByUser( dana ) )
            titles.add( group.getLdapDN() + " " + group.getSource() );
        // Each group is listed as its DN and source. Exactly one group, sourced from SAML, is
        // expected.
        assertEquals( "[CN=Dev,DC=example SAML]", titles.toString(), "only groups the filter lets through are made" );
        manager.putBack( engine, true );
    }
}
