package com.welvitro.ccollab.sso.crowd;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.datamodel.sso.SsoConfig;
import com.welvitro.ccollab.datamodel.sso.SsoToken;
import com.welvitro.ccollab.sso.SsoService;
import com.welvitro.ccollab.sso.SsoSystemUtils;

/**
 * Sign-on through a Crowd server's OpenID provider, at the address of the saved Crowd settings.
 */
public class CrowdServiceImpl implements SsoService {

    private static final int TIMEOUT_MILLIS = 10000;

    private final Engine engine;

    public CrowdServiceImpl(Engine engine) {
        this.engine = engine;
    }

    /** The saved Crowd settings, null if none are saved. */
    public CrowdConfig getCrowdConfig() {
        if (SsoSystemUtils.getSsoConfigByToken(engine, SsoToken.CROWD) == null) {
            return null;
        }
        return (CrowdConfig) SsoSystemUtils.getJsonConfig(engine, SsoToken.CROWD);
    }

    /** Asks the OpenID server's address; any answer below 400 counts as reached. */
    @Override
    public List<String> testConnection(SsoConfig config) {
        final List<String> errors = new ArrayList<String>();
        final CrowdConfig crowdConfig = (CrowdConfig) config;
        if (StringUtils.isBlank(crowdConfig.getOpenIdURL())) {
            errors.add("The OpenID server URL is not set.");
            return errors;
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(crowdConfig.getOpenIdURL().trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/xrds+xml, text/html");
            try {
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
            errors.add("Could not reach the OpenID server: " + e.getMessage());
        }
        return errors;
    }
}
