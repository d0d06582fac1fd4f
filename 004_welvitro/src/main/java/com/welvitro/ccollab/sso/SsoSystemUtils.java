package com.welvitro.ccollab.sso;

/**
 * Helpers of the single sign-on systems. Their endpoints live under /services/saml/ and
 * /services/crowd/ (login, the SAML assertion consumer, the OpenID response, logout).
 */
public final class SsoSystemUtils {

    private static final String[] SSO_ENDPOINT_PATHS = { "/services/saml/", "/services/crowd/" };

    private SsoSystemUtils() {
    }

    /**
     * @return true when the request URI is one of the sign-on systems' endpoints, which must be
     * reachable without logging in.
     */
    public static boolean isUrlHasSsoEndpoint(String requestURI) {
        for (String path : SSO_ENDPOINT_PATHS) {
            if (requestURI.contains(path)) {
                return true;
            }
        }
        return false;
    }
}
