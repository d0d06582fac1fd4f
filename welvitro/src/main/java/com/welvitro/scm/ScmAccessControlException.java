/*
 * Signals that the system denies a user access to a path, with the reason in the message.
 */
package com.welvitro.scm;

/**
 * The version-control system denies a user access to a path; the message says why.
 */
public class ScmAccessControlException extends Exception
{
    /**
     * Needed because Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public ScmAccessControlException( String message )
    {
        super( message );
    }
}
