package com.welvitro.ccollab.webframework;

/**
 * A base controller servlet which provides secure HTTPS request processing.
 */
public abstract class SecureControllerServletBase extends ControllerServletBase
{
    private static final long serialVersionUID = -4879406598848045731L;

    @Override
    protected boolean isSecure()
    {
        // Always true, so every subclass handles requests in secure mode.
        return true;
    }
}
