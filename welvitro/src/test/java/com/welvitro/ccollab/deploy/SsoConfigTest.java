/*
 * Checks the single sign-on settings classes two ways: a SamlConfig written and read back as JSON
 * with JsonUtils' mapper keeps its values and its defaults, and SamlConfig and CrowdConfig each
 * declare validate-bean properties for the form, where every masked property carries both
 * hidden-character indices.
 */
package com.welvitro.ccollab.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.datamodel.sso.SsoConfig;
import com.welvitro.ccollab.datamodel.sso.SsoToken;
import com.welvitro.collaborator.json.utils.JsonUtils;

import org.junit.jupiter.api.Test;

/**
 * The single sign-on settings as the admin page keeps them: edited through their bean properties,
 * stored as JSON with the JSON API's mapper and read back.
 */
class SsoConfigTest
{
    @Test
    void samlSettingsSurviveStorage() throws Exception
    {
        // The same mapper the JSON API builds, so the round trip matches how settings are stored.
        ObjectMapper mapper = JsonUtils.createObjectMapper();
        SamlConfig saml = new SamlConfig();
        saml.setServiceProvider( "https://review.example.com" );
        saml.setLoginEndpoint( "https://idp.example.com/sso" );
        saml.setMemberOfParam( "memberOf" );
        saml.setSyncUserRole( true );

        SamlConfig read = mapper.readValue( mapper.writeValueAsString( saml ), SamlConfig.class );

        // The token is never set on the object written, yet it reads back as SAML.
        assertEquals( SsoToken.SAML, read.getToken() );
        assertEquals( "https://review.example.com", read.getServiceProvider() );
        assertEquals( "https://idp.example.com/sso", read.getLoginEndpoint() );
        assertEquals( "memberOf", read.getMemberOfParam() );
        assertTrue( read.isSyncUserRole() );
        // Left unset before writing, it reads back false.
        assertFalse( read.isEnableNewGroupsCreation() );
        // the group filter is tested with isEmpty() by the group synchronization
        assertEquals( "", read.getRegexSamlGroupMapping() );
    }

    @Test
    void formPropertiesAreDeclaredForEachSystem()
    {
        // Each SSO config type is checked in turn, with its class name as the failure message.
        for ( Class<? extends SsoConfig> type : new Class[] { SamlConfig.class, CrowdConfig.class } )
        {
            // An empty property list would let the loop below pass without checking anything.
            assertFalse( ValidateBeanUtils.getValidateBeanProperties( type ).isEmpty(), type.getName() );
            for ( ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties( type ) )
            {
                // the form's text input unboxes both indices of a masked property
                if ( property.isPassword() || property.isAuthToken() )
                {
                    // The property's token names the failing property in the message.
                    assertNotNull( property.getFirstHiddenCharIndex(), property.token );
                    assertNotNull( property.getLastHiddenCharIndex(), property.token );
                }
            }
        }
        // the admin page keeps the stored password when the form sends back its masked text
        assertTrue( ValidateBeanUtils.getValidateBeanProperties( CrowdConfig.class ).stream()
            .anyMatch( p -> "app-password".equals( p.token ) && p.isPassword() ) );
    }
}
