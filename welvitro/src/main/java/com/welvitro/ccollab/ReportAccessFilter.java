/*
 * Servlet filter that continues the chain only when a user is logged in and the reports-access
 * setting in the system globals grants that user access. A missing user gets a 401 response and a
 * user without access gets a 403 response. In both cases the reason is sent and the chain stops.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportAccessFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;

		// The user comes from CollabReusable, not from the request object.
		User user = CollabReusable.getCurrentUser();

		if (user == null) {
			sendErrorResponse(res, HttpServletResponse.SC_UNAUTHORIZED, "Error checking access permission: no user logged in");
			return;
		}

		Engine engine = CollabReusable.getEngine(req);
		// The access rule is read from the engine resolved for this request.
		if (!engine.getSystemGlobals().getShowReportsAccess().hasAccess(user)) {
			sendErrorResponse(res,  HttpServletResponse.SC_FORBIDDEN, "User "+user.getLogin()+" does not have access to reports");
			return;
		}

		filterChain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	private void sendErrorResponse(HttpServletResponse response, int status, String error) throws IOException {
		// The reason goes out twice: in a response header and as the sendError message.
		response.addHeader("X-Smart-Bear-Forbidden-Reason", error);
		response.sendError(status, error);
	}
}
