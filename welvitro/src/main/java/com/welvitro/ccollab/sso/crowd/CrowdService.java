package com.welvitro.ccollab.sso.crowd;

import java.util.Map;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.sso.crowd.api.CheckRequestAuthenticationResult;

/**
 * Sign-on through the OpenID 2.0 provider of a Crowd server.
 */
public interface CrowdService {

    /** The saved Crowd settings, null if none are saved. */
    CrowdConfig getCrowdConfig();

    /** The address that asks the provider at the OpenID URL to log the user in and answer to this server. */
    String getLoginRequestUri(String openIdUrl);

    /** The address of the provider's log-out page. */
    String getLogoutRequestUri(String openIdUrl);

    /** Checks the provider's answer (the request's parameters) with the provider itself. */
    CheckRequestAuthenticationResult checkRequestAuthentication(Map<String, String[]> parameters);

    /** The user of the login, made if there is none. */
    User createIfNotExistUser(String userName);
}
