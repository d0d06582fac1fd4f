/*
 * The contract for signing users on and off through a SAML identity provider. A login starts with
 * createSamlAuthRequest and getRequestUri, which give the redirect to the provider. The provider's
 * answer then goes through handleSamlResponse and checkSignature, which requires the subject and
 * attributes to be signed, before getUserName and createIfNotExistUser read and act on it.
 */
package com.welvitro.ccollab.sso.saml;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.sso.saml.dto.UserDto;

/**
 * Sign-on through a SAML 2.0 identity provider, with the saved SAML settings.
 */
public interface SamlService {

    /**
     * The settings that the request builders and getUserName read from.
     */
    SamlConfig getSamlConfig();

    /** A request to log in whose answer goes to the assertion consumer at acsUrl. */
    SamlRequest createSamlAuthRequest(String acsUrl);

    /** A request to log the user out at the identity provider. */
    SamlRequest createSamlLogoutRequest(UserDto user);

    /** The address that sends the request to the endpoint (a logout request carries no relay state). */
    String getRequestUri(String endpoint, String requestBase64, boolean logout, String relayState);

    /** Reads the SAMLResponse parameter (Base64-encoded XML). */
    SamlResponse handleSamlResponse(String samlResponseBase64);

    /** Fails (CollabException) unless the response's assertion is signed with the certificate's key. */
    void checkSignature(SamlResponse samlResponse, String x509Certificate);

    /** The login the response gives: the attribute the settings name, else the subject's name id. */
    String getUserName(SamlResponse samlResponse);

    /** The user of the login, made (with the e-mail address) if there is none; isAdmin, when given, sets the administrator right. */
    User createIfNotExistUser(String email, String userName, Boolean isAdmin);
}
