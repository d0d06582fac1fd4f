/*
 * Starts a Crowd OpenID single sign-on by redirecting the browser to the login URI that the Crowd
 * service builds from the configured OpenID URL.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.sso.CrowdConfig;
import com.welvitro.ccollab.sso.crowd.CrowdService;
import com.welvitro.ccollab.sso.crowd.CrowdServiceImpl;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrowdLoginEndpoint extends HttpServlet
{
	public static final Log log = LogFactory.getLog(CrowdLoginEndpoint.class);

	/**
	 * Overrides service, so every HTTP method gets the same handling. When SSO is off it returns
	 * without writing anything. An IOException from the redirect is logged, not rethrown.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
	{
		Engine engine = CollabReusable.getEngine(request);
		CrowdService crowdService = new CrowdServiceImpl(engine);
		CrowdConfig crowdSettings = crowdService.getCrowdConfig();

		if (!engine.getSystemGlobals().isSSOEnabled())
			return;

		String loginRequestUri = crowdService.getLoginRequestUri(crowdSettings.getOpenIdURL());

		try {
			response.sendRedirect(loginRequestUri);
		}catch (IOException ex){
			log.info(ex.getStackTrace());
		}
	}
}
