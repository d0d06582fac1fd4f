/*
 * Reads the sign-on systems' saved settings and recognizes their endpoints, for the services built
 * on them. Each system's settings are one JSON string in the system globals. getSsoConfigByToken
 * picks that string by token, and getJsonConfig turns it into the matching config class.
 * getJsonConfig gives an empty object when nothing is saved, so callers that must tell "not saved"
 * apart ask getSsoConfigByToken for null first.
 */
package com.welvitro.ccollab.sso;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.datamodel.sso.SsoConfig;
import com.welvitro.ccollab.datamodel.sso.SsoToken;
import com.welvitro.ccollab.sso.saml.dto.UserDto;

/**
 * Helpers of the single sign-on systems. Their endpoints live under /services/saml/ and
 * /services/crowd/ (login, the SAML assertion consumer, the OpenID response, logout).
 */
public final class SsoSystemUtils {

    /**
     * The prefixes end in a slash, so any URI under these folders matches, while a URI that starts
     * with a longer folder name, such as /services/samlx, does not.
     */
    private static final String[] SSO_ENDPOINT_PATHS = { "/services/saml/", "/services/crowd/" };

    private SsoSystemUtils() {
    }

    /**
     * @return true when the request URI is one of the sign-on systems' endpoints, which must be
     * reachable without logging in.
     */
    public static boolean isUrlHasSsoEndpoint(String requestURI) {
        for (String path : SSO_ENDPOINT_PATHS) {
            if (requestURI.startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    /** The stored JSON of the system's settings, null if none are saved. */
    public static String getSsoConfigByToken(Engine engine, SsoToken token) {
        // A null token fails here with a NullPointerException, as switching on a null enum does.
        switch (token) {
        case CROWD:
            return engine.getSystemGlobals().getSsoCrowdConfig();
        case SAML:
            return engine.getSystemGlobals().getSsoSamlConfig();
        default:
            throw new IllegalArgumentException("no sign-on system " + token);
        }
    }

    /** The saved settings of the system, or new empty ones if none are saved. */
    public static SsoConfig getJsonConfig(Engine engine, SsoToken token) {
        // Every token but CROWD is read as SamlConfig; an unknown token still fails in
        // getSsoConfigByToken.
        final Class<? extends SsoConfig> type = token == SsoToken.CROWD ? CrowdConfig.class : SamlConfig.class;
        final String json = getSsoConfigByToken(engine, token);
        try {
            // Missing or whitespace-only JSON gives a new instance from the no-argument
            // constructor.
            if (json == null || json.trim().isEmpty()) {
                return type.getDeclaredConstructor().newInstance();
            }
            // Unknown JSON properties are skipped, so settings stored with fields the class lacks
            // still load. A fresh ObjectMapper is made on each call.
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, type);
        } catch (IOException e) {
            throw new IllegalStateException("The saved " + token.getTitle() + " settings are not readable: " + e.getMessage(), e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user as the sign-on systems know it (login and e-mail address), null for no user. */
    public static UserDto getUserDto(User user) {
        return user == null ? null : new UserDto(user.getLogin(), user.getEmail());
    }
}
