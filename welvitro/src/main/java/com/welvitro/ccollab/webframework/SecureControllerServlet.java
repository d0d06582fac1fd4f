package com.welvitro.ccollab.webframework;

/**
 * A controller servlet which is the main entry point for all Collab
 * http(s) requests.
 * <p/>
 * This servlet ensures that the user is logged in, and redirects to
 * the starting page (specified by http://server:port/ccollab/go?page=[pageName])
 */
public final class SecureControllerServlet extends SecureControllerServletBase
{
    /**
     * Returns "Home", the name of the controller to display if one was not explicitly set
     * via the request
     */
    @Override
    protected String getDefaultPage()
    {
        // Controller name used when the request does not name a page.
        return "Home";
    }

    @Override
    protected String getDefaultContentType()
    {
        // Default content type this servlet supplies to the base class.
        return "text/html";
    }
}
