/*
 * Carries out the OpenID 2.0 login against the Crowd provider, holding no state beyond the Engine
 * and reading the settings afresh on each call. getLoginRequestUri builds the address the browser
 * is sent to. The provider's answer comes back as request parameters to
 * checkRequestAuthentication, which checks the mode, provider and return address locally and then
 * posts the fields back for the provider to vouch for them. createIfNotExistUser then maps the
 * login to a server user. testConnection only tries the address in the settings it is given, saved
 * or not.
 */
package com.welvitro.ccollab.sso.crowd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.datamodel.sso.SsoConfig;
import com.welvitro.ccollab.datamodel.sso.SsoToken;
import com.welvitro.ccollab.sso.SsoService;
import com.welvitro.ccollab.sso.SsoSystemUtils;
import com.welvitro.ccollab.sso.crowd.api.CheckRequestAuthenticationResult;

/**
 * Sign-on through a Crowd server's OpenID 2.0 provider, at the address of the saved Crowd settings
 * (its OP endpoint, e.g. http://crowd.example.com/openidserver/op). The provider answers to
 * /services/crowd/response under the server's external URL; each answer is checked with the
 * provider (stateless mode).
 */
public class CrowdServiceImpl implements SsoService, CrowdService {

    private static final String OPENID_NS = "http://specs.openid.net/auth/2.0";
    private static final String IDENTIFIER_SELECT = "http://specs.openid.net/auth/2.0/identifier_select";
    static final String RESPONSE_PATH = "services/crowd/response";

    /**
     * Used for both connecting and reading, so a silent provider fails after at most 10 seconds
     * per stage.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Engine engine;

    public CrowdServiceImpl(Engine engine) {
        this.engine = engine;
    }

    @Override
    public CrowdConfig getCrowdConfig() {
        // Checked first because getJsonConfig would return an empty CrowdConfig for unsaved
        // settings instead of null.
        if (SsoSystemUtils.getSsoConfigByToken(engine, SsoToken.CROWD) == null) {
            return null;
        }
        return (CrowdConfig) SsoSystemUtils.getJsonConfig(engine, SsoToken.CROWD);
    }

    /** Asks the OpenID server's address; any answer below 400 counts as reached. */
    @Override
    public List<String> testConnection(SsoConfig config) {
        final List<String> errors = new ArrayList<String>();
        // The cast is outside the try, so settings of another system fail with a
        // ClassCastException rather than an error entry.
        final CrowdConfig crowdConfig = (CrowdConfig) config;
        if (StringUtils.isBlank(crowdConfig.getOpenIdURL())) {
            errors.add("The OpenID server URL is not set.");
            return errors;
        }
        try {
            // A URL of another protocol opens a connection that is not an HttpURLConnection, and
            // the failed cast is reported below as not an HTTP address.
            final HttpURLConnection connection = (HttpURLConnection) new URL(crowdConfig.getOpenIdURL().trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/xrds+xml, text/html");
            try {
                // getResponseCode sends the request, a GET since no method is set, and waits for
                // the answer.
                final int status = connection.getResponseCode();
                if (status >= 400) {
                    errors.add("The OpenID server answered " + status + " " + StringUtils.defaultString(connection.getResponseMessage()) + ".");
                }
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException | ClassCastException e) {
            errors.add("The OpenID server URL is not an HTTP address: " + crowdConfig.getOpenIdURL());
        } catch (IOException e) {
            // Timeouts, refused connections and unknown hosts all land here with the library's
            // message.
            errors.add("Could not reach the OpenID server: " + e.getMessage());
        }
        return errors;
    }

    private String getReturnTo() {
        // The login request and the answer check both use this address, so they always agree on
        // where the provider must answer.
        return engine.getSystemGlobals().getUrlExternalObject(RESPONSE_PATH, true);
    }

    private static String encode(String text) {
        try {
            // UTF-8 is a charset every Java platform must support, so this catch cannot fire on a
            // standard platform.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getLoginRequestUri(String openIdUrl) {
        final String returnTo = getReturnTo();
        final String realm = engine.getSystemGlobals().getUrlExternal(true);
        // Parameters are appended with & when the address already has a query, e.g. op?x=1 gives
        // op?x=1&openid.ns=... identifier_select for both claimed id and identity leaves the
        // choice of user to the provider. An empty external URL makes the realm fall back to the
        // return address.
        return openIdUrl + (openIdUrl.contains("?") ? "&" : "?") + "openid.ns=" + encode(OPENID_NS) + "&openid.mode=checkid_setup"
               + "&openid.claimed_id=" + encode(IDENTIFIER_SELECT) + "&openid.identity=" + encode(IDENTIFIER_SELECT)
               + "&openid.return_to=" + encode(returnTo) + "&openid.realm=" + encode(realm.isEmpty() ? returnTo : realm);
    }

    /** The provider's log-out page beside its OP endpoint (.../openidserver/op gives .../openidserver/logout.action). */
    @Override
    public String getLogoutRequestUri(String openIdUrl) {
        // A trailing slash is cut first, so op/ and op give the same page. An address with no
        // slash at all gives just logout.action.
        final String base = openIdUrl.endsWith("/") ? openIdUrl.substring(0, openIdUrl.length() - 1) : openIdUrl;
        return base.substring(0, base.lastIndexOf('/') + 1) + "logout.action";
    }

    @Override
    public CheckRequestAuthenticationResult checkRequestAuthentication(Map<String, String[]> parameters) {
        // Only openid.* parameters are kept, each with its first value. The map keeps their order
        // for the echo back to the provider.
        final Map<String, String> openId = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            if (entry.getKey().startsWith("openid.") && entry.getValue() != null && entry.getValue().length > 0) {
                openId.put(entry.getKey(), entry.getValue()[0]);
            }
        }
        // Any mode but id_res, such as cancel or no mode at all, fails without asking the
        // provider.
        if (!"id_res".equals(openId.get("openid.mode"))) {
            return new CheckRequestAuthenticationResult(false, "The OpenID provider did not log the user in (" + openId.get("openid.mode") + ").");
        }
        final CrowdConfig config = getCrowdConfig();
        if (config == null || StringUtils.isBlank(config.getOpenIdURL())) {
            return new CheckRequestAuthenticationResult(false, "Crowd sign-on is not set up.");
        }
        // An exact comparison with the trimmed saved URL, so an endpoint that differs only by a
        // trailing slash or by case fails.
        if (!config.getOpenIdURL().trim().equals(openId.get("openid.op_endpoint"))) {
            return new CheckRequestAuthenticationResult(false, "The answer comes from another OpenID provider: " + openId.get("openid.op_endpoint"));
        }
        final String returnTo = openId.get("openid.return_to");
        // A prefix test, so a return address that adds query parameters to the response path still
        // passes.
        if (returnTo == null || !returnTo.startsWith(getReturnTo())) {
            return new CheckRequestAuthenticationResult(false, "The answer was meant for another address: " + returnTo);
        }
        // Only the mode changes; every other received field is sent back as is, which the provider
        // needs in order to check its own signature.
        openId.put("openid.mode", "check_authentication");
        final StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : openId.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(config.getOpenIdURL().trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The answer is made of key:value lines. Only a line that is exactly
                    // is_valid:true after trimming counts; anything else falls through to the
                    // refusal below.
                    if ("is_valid:true".equals(line.trim())) {
                        return new CheckRequestAuthenticationResult(true, null);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            return new CheckRequestAuthenticationResult(false, "Could not check the answer with the OpenID provider: " + e.getMessage());
        }
        return new CheckRequestAuthenticationResult(false, "The OpenID provider does not vouch for the answer.");
    }

    @Override
    public User createIfNotExistUser(String userName) {
        if (StringUtils.isBlank(userName)) {
            throw new CollabException("The OpenID provider names no user.");
        }
        // An existing login is reused; otherwise a user is created from the login and saved at
        // once.
        User user = engine.userByLogin(userName);
        if (user == null) {
            user = engine.userCreate(userName);
            user.save(true);
        }
        return user;
    }
}
