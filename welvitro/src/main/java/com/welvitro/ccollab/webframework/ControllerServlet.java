/*
 * Supplies the base servlet with three fixed settings: "Home" as the default page, "text/html" as
 * the default content type, and isSecure returning false.
 */
package com.welvitro.ccollab.webframework;

/**
 * Main servlet for the web interface.
 */
public final class ControllerServlet extends ControllerServletBase {
	private static final long serialVersionUID = -2192835206006291717L;

	@Override
	protected String getDefaultPage() {
		return "Home";
	}

	@Override
	protected String getDefaultContentType() {
		return "text/html";
	}
	
	@Override
	protected boolean isSecure() {
		return false;
	}
}
