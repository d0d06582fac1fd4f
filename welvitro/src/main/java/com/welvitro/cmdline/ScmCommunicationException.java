/*
 * A checked exception, so methods that can raise it must declare it; the two-argument constructor
 * keeps the underlying failure as the cause.
 */
package com.welvitro.cmdline;

/**
 * Talking to a version-control system failed: the command could not run, or the server could not
 * be reached or answered with an error.
 */
public class ScmCommunicationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ScmCommunicationException( String message )
    {
        super( message );
    }

    public ScmCommunicationException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
