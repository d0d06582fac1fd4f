/*
 * Starts a login from this side for every HTTP method. It builds an authentication request whose
 * consumer URL is the service provider base plus "/services/saml/acs", then redirects the browser
 * to the identity provider's login endpoint. The incoming query string is carried along as a
 * "/go?" target, which SamlACSEndpoint later accepts as a local redirect.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.sso.saml.SamlRequest;
import com.welvitro.ccollab.sso.saml.SamlService;
import com.welvitro.ccollab.sso.saml.SamlServiceImpl;
import com.welvitro.util.Strings;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SamlLoginEndpoint extends HttpServlet {
    public static final Log log = LogFactory.getLog(SamlLoginEndpoint.class);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        Engine engine = CollabReusable.getEngine(request);
        if (!engine.getSystemGlobals().isSSOEnabled()){
            return;
        }
        SamlService samlService = new SamlServiceImpl(engine);
        SamlConfig samlConfig = samlService.getSamlConfig();
        String acsUrl = samlConfig.getServiceProvider() + "/services/saml/acs";

        SamlRequest samlRequest = samlService.createSamlAuthRequest(acsUrl);

        String authRequest = samlRequest.getRequestBase64();

        String uriRequest = samlService.getRequestUri(samlConfig.getLoginEndpoint(),
                authRequest, false, getRedirectUrl(request));

        try {
            response.sendRedirect(uriRequest);
        } catch (IOException ex) {
            log.info(ex.getStackTrace());
        }
    }

    /**
     * Returns "" when the query is missing or has no "=". For example, "id=42" becomes
     * "/go?id=42", while "foo" becomes "".
     */
    private String getRedirectUrl(HttpServletRequest request) {
        String queryUrl = request.getQueryString();
        if (Strings.isNullOrEmpty(queryUrl) || !queryUrl.contains("=")) return "";
        return "/go?" + queryUrl;
    }
}
