/*
 * A ServletException subtype with four constructors that pass message and root cause straight to
 * ServletException; it adds no state of its own.
 */
package com.welvitro.ccollab;

import javax.servlet.ServletException;

public class WebUserUnititializedException extends ServletException
{
    private static final long serialVersionUID = -313038790258691972L;

    public WebUserUnititializedException()
    {
    }

    public WebUserUnititializedException(String message)
    {
        super(message);
    }

    public WebUserUnititializedException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    public WebUserUnititializedException(Throwable rootCause)
    {
        super(rootCause);
    }
}
