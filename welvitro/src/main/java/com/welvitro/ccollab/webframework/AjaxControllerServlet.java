/*
 * Configures the secure controller servlet for AJAX. Controllers are resolved from the ajax
 * controller package, responses default to text/xml, and the default page is NoRequest.
 */
package com.welvitro.ccollab.webframework;

public class AjaxControllerServlet extends SecureControllerServletBase
{
    private static final long serialVersionUID = 5345853461930396997L;

    @Override
    protected String getDefaultContentType()
    {
        return "text/xml";
    }

    @Override
    protected String getDefaultPage()
    {
        return "NoRequest";
    }

    @Override
    protected String getControllerPackage()
    {
        return "com.welvitro.ccollab.controllers.ajax.";
    }
}
