/*
 * Signals missing or rejected settings, such as an unset AccuRev server or ClearCase view folder.
 */
package com.welvitro.scm;

/**
 * A version-control system is set up wrongly: a setting is missing or has a value the system
 * refuses.
 */
public class ScmConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ScmConfigurationException( String message )
    {
        super( message );
    }

    /**
     * Keeps the underlying failure as the cause, so logs show what the system refused.
     */
    public ScmConfigurationException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
